package app.http

import app.events.ChangeEvent
import app.types.HealthDataType

object TerraCallbacks {
    /**
     * When set, TerraManager subscribes it to Health Connect changes after init.
     */
    var updateHandler: ((HealthDataType, ChangeEvent) -> Unit)? = null
}
