// Stand-in for Health Connect on a device: HealthConnectClient.getOrCreate hands over connect-testing's
// FakeHealthConnectClient, and getSdkStatus reports it available while one is set.
package stub.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        client ?: throw IllegalStateException("Health Connect is not available")

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int =
        if (client != null) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE

    companion object {
        @JvmStatic var client: HealthConnectClient? = null
    }
}
