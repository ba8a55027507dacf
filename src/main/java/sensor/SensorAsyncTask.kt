package sensor

import android.content.Context
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.provider.Settings
import android.util.Log
import app.http.HttpRequestClient
import app.http.TerraManager
import com.google.gson.Gson
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.Executors
import java.util.stream.Collectors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.CalibrationRequest
import model.CalibrationResponse
import model.LogDump
import model.ReadingResult
import model.SensorData
import model.SerialResponse
import patch.PatchInfo

class SensorAsyncTask(private val devId: String, private val context: Context): CoroutineScope {
    private val scope = SupervisorJob()
    private val executor = Executors.newFixedThreadPool(2)
    override val coroutineContext get() = scope + executor.asCoroutineDispatcher()
    private val gson = Gson()

    companion object {
        /**
         * Formats every byte and joins the results with spaces.
         */
        fun format(bytes: ByteArray): String {
            return bytes.toList().joinToString(" ") { String.format("", it) }
        }
    }

    private fun extractPayloadSize(bytes: ByteArray) = (SensorUtils.combine(bytes[0], bytes[1]) and 0x3FFF)

    private fun readAndroidId(): String {
        return Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    fun encrypt(strToEncrypt: String): String? {
        try {
            val secretKey = SecretKeySpec("".toByteArray(Charsets.UTF_8), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.toByteArray()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun encryptedLog(json: String) = encrypt(json)
        ?.let { it.trim() }
        ?: "Failed to encrypt"

    private fun logFailure(message: String) {
        val time = Instant.now().epochSecond.toString()
        val json = gson.toJson(LogDump("", "", time, arrayListOf(), arrayListOf(), message))
        NfcHelper.postLog(encryptedLog(json))
    }

    private fun postReadings(data: SensorData, deviceId: String) = launch {
        val url = "https://api.cgm-cloud.example/v2/hooks/freestylelibre/push?resource_user_id=${readAndroidId()}"
        val json = gson.toJson(data)
        val client = HttpRequestClient.Builder()
            .setUrl(url)
            .setMethod("POST")
            .setHeaders(mapOf("dev-id" to deviceId))
            .setData(json)
            .build()
        client.runWithCancel()
    }

    private fun launchCalibrate(request: CalibrationRequest, deviceId: String, completion: (CalibrationResponse?) -> Unit) = launch {
        val json = gson.toJson(request)
        val client = HttpRequestClient.Builder()
            .setUrl("https://api.cgm-cloud.example/v2/calibrate")
            .setMethod("POST")
            .setHeaders(mapOf("dev-id" to deviceId))
            .setInputModel(CalibrationResponse::class.java)
            .setData(encrypt(json) ?: "Failed to Encrypt")
            .build()
        client.execute {
            completion(it as? CalibrationResponse)
        }
    }

    private fun launchCalibrateOne(request: CalibrationRequest, deviceId: String, completion: (CalibrationResponse?) -> Unit) = launch {
        val json = gson.toJson(request)
        val client = HttpRequestClient.Builder()
            .setUrl("https://api.cgm-cloud.example/v2/calibrate_one")
            .setMethod("POST")
            .setHeaders(mapOf("dev-id" to deviceId))
            .setInputModel(CalibrationResponse::class.java)
            .setData(encrypt(json) ?: "Failed to Encrypt")
            .build()
        client.execute {
            completion(it as? CalibrationResponse)
        }
    }

    fun readData(tag: Tag, completion: (ReadingResult) -> Unit) {
        runBlocking {
            val nfc: NfcV = NfcV.get(tag)
            TerraManager.getReadingFlag().set(true)
            NfcHelper.connect(nfc)
            if (!nfc.isConnected) {
                Log.e("SensorAsyncTask", "Cannot connect to Tag")
                completion(ReadingResult.Empty.create())
                logFailure("Could not connect to tag")
                return@runBlocking
            }
            val uuId = tag.id
            //gets the info of the patch like libre 1/2 or libre pro.
            var response = NfcHelper.transceive(nfc, byteArrayOf())
            if (response == null) {
                Log.e("SensorAsyncTask", "Cannot find tag name")
                completion(ReadingResult.Empty.create())
                logFailure("Could not get patch info")
                nfc.close()
                return@runBlocking
            }
            response = response.copyOfRange(1, response.size)
            val sensorType = SensorUtils.identifySensorType(response)
            var data = if (sensorType == SensorUtils.SensorType.Libre2) {
                val tmp = ByteArray(360)
                //Send commands to nfc sensor based on whether it is nfc sensor type
                for (i in 0..42 step 3) {
                    val cmd = byteArrayOf(0x02, 0x23, i.toByte(), ((if (i == 42 && sensorType.name == "Libre2") 1 else 3) - 1).toByte())
                    val resp = NfcHelper.transceive(nfc, cmd) ?: run {
                        completion(ReadingResult.Empty.create())
                        logFailure("Disconnected mid reading block $i for status check")
                        nfc.close()
                        return@runBlocking
                    }
                    resp.copyInto(tmp, i * 8, 1)
                }
                // Decoded once, after every block is read
                SensorUtils.decodeFRAM(sensorType, uuId, response, tmp).toByteArray()
            } else {
                //Execute the status Mode command
                val status = NfcHelper.transceive(nfc, byteArrayOf()) ?: run {
                    completion(ReadingResult.Empty.create())
                    logFailure("Failed status check (Not Libre 2)")
                    nfc.close()
                    return@runBlocking
                }
                status.copyOfRange(1, status.size)
            }
            //Activate the sensor
            if (data[4].toInt() == 1) {
                var activation = byteArrayOf()
                when(sensorType) {
                    SensorUtils.SensorType.Libre1, SensorUtils.SensorType.Libre1New -> {
                        Log.d("SensorAsyncTask", "Activating Libre 1")
                        activation = byteArrayOf(0x02, 0xA0.toByte(), uuId[6], 0xC2.toByte(),0xAD.toByte(),0x75.toByte(),0x21.toByte())
                    }
                    SensorUtils.SensorType.LibreProH -> try {
                        Log.d("SensorAsyncTask", "Activating Libre Pro")
                        val serial = nfc.transceive(byteArrayOf())
                        val getPatchInfo = byteArrayOf(0x02, 0xb0.toByte(), uuId[6], 0xdf.toByte(), 0x04)
                        val activateBytes = byteArrayOf()
                        val readRaw1 = byteArrayOf(0x02, 0xb1.toByte(), uuId[6], 0xdf.toByte(), 0x04, 0x20, 0x00, 0xdf.toByte(), 0x88.toByte(), 0x00, 0x00, 0x00, 0x00)
                        val readRaw2 = byteArrayOf(0x02, 0xa2.toByte(), uuId[6], 0xc2.toByte(), 0xad.toByte(), 0x00, 0x90.toByte())
                        val activateCmd = byteArrayOf(0x02, 0xa0.toByte(), uuId[6], 0xc2.toByte(), 0xad.toByte(), 0x00, 0x90.toByte())
                        activation = activateCmd + serial.copyOfRange(1, serial.size)
                        nfc.transceive(getPatchInfo)
                        nfc.transceive(activateBytes)
                        nfc.transceive(readRaw1)
                        nfc.transceive(readRaw2)
                        nfc.transceive(getPatchInfo)
                    } catch (e: IOException) {
                        // A tag taken away here fails the reads below, which end the reading
                        logFailure("Failed activation for sensor ${sensorType}, ${e.message}")
                        Log.e("SensorAsyncTask", "${e.message}")
                    }
                    SensorUtils.SensorType.Libre2, SensorUtils.SensorType.LibreUS14Day -> {
                        Log.d("SensorAsyncTask", "Activating Libre 2")
                        val activate = byteArrayOf(0x02, 0xA1.toByte(), uuId[6])
                        activation = activate + SensorUtils.activateParameters(uuId)
                    }
                    else -> {
                        Log.e("SensorAsyncTask", "Sensor type not supported for unlock")
                    }
                }
                try{
                    nfc.transceive(activation)
                }catch (e: IOException){
                    logFailure("Failed activation for sensor ${sensorType}, ${e.message}")
                    Log.e("SensorAsyncTask", "${e.message}")
                }
            }

            data = ByteArray(6120)
            val maxBlock = if (sensorType != SensorUtils.SensorType.LibreProH) 67 else 46
            //read a block of sensor RFID tag and convert into byte array again
            for (i in 0..maxBlock step 3) {
                var blockCount = if (i == 42 && sensorType.name == "Libre2") 1 else 3
                if (i == 45 && sensorType.name == "") {
                    blockCount = 1
                }
                val resp = NfcHelper.transceive(nfc, byteArrayOf(0x02, 0x23, i.toByte(), (blockCount - 1).toByte()))
                if (resp == null) {
                    completion(ReadingResult.Empty.create())
                    logFailure("Failed mid reading data at block $i")
                    nfc.close()
                    return@runBlocking
                }
                resp.copyInto(data, i * 8, 1)
            }
            //converts scanned nfc data into bytes format for further processing of trend and history points.
            if (sensorType == SensorUtils.SensorType.Libre2 || sensorType == SensorUtils.SensorType.LibreUS14Day) {
                data = SensorUtils.decodeFRAM(sensorType, uuId, response, data.copyOfRange(0, 360)).toByteArray()
            }
            //On pro, read the remaining history blocks after the first 46
            if (sensorType == SensorUtils.SensorType.LibreProH) {
                data = data.copyOfRange(0, 46 * 8)
                val bits = ((data[78].toInt() and 0xff) + ((data[79].toInt() and 0xff) shl 8)) * 6
                val rest = bits % 8
                val lower = maxOf(0, bits / 8 - 96)
                val upper = minOf(if (rest == 0) 72 else 73, maxOf(bits / 8 - 23, 0))
                val skippedHistory = if (lower > 0) ByteArray(lower * 8) else ByteArray(0)
                val start = lower + 46
                val newestHistory = NfcHelper.readBlocks(nfc, uuId[6], start, upper)
                data += skippedHistory + newestHistory
            }
            //decodes the serialNumber of the sensor..
            val serialNumber = SensorUtils.decodeSerialNumber(uuId, sensorType)
            var patchInfo = PatchInfo(SensorFamily = "Abbott", SerialNumber = serialNumber, PatchInfo = sensorType.name)
            //gets serialResponse url appended with correspondingd serailNumber
            val request = HttpRequestClient.Builder()
                .setUrl("https://api.cgm-cloud.example/v2/serial?serial=$serialNumber")
                .setInputModel(SerialResponse::class.java)
                .build()
            //Check if sensor is ready or session is ended
            if (!SensorUtils.isReady(data[4])) {
                Log.e("SensorAsyncTask", "Sensor is not ready, Ignoring reading!")
                completion(ReadingResult(sensorState = SensorUtils.sensorState(data[4]), resultCode = "error", DeviceId = serialNumber, patchInfo = patchInfo))
            } else {
                val decoder = PayloadDecoder(data)
                val age: Int
                val historyList: List<Int>
                val trendList: List<Int>
                val (historyIndex, trendIndex) = if (sensorType == SensorUtils.SensorType.LibreProH) {
                    age = decoder.age()
                    Pair(data[27].toInt(), data[26].toInt())
                } else {
                    //Get total Minutes for last reading from sensor
                    age = ((data[317].toInt() and 0xFF) * 256) + (data[316].toInt() and 0xFF)
                    //Get indexes of history and trend list
                    Pair(data[27].toInt(), data[26].toInt())
                }
                if (sensorType == SensorUtils.SensorType.LibreProH) {
                    historyList = decoder.lists()[0]
                    trendList = decoder.lists()[1]
                } else {
                    //process the sensor data into history list
                    historyList = (0 until 32)
                        .map { i ->
                            var n = historyIndex - i - 1
                            if (n < 0)
                                n += 32
                            val mappedIndex = 6 * n + 0x7C
                            extractPayloadSize(byteArrayOf(data[mappedIndex + 1], data[mappedIndex]))
                        }
                    //process the sensor data into trend list
                    trendList = (0 until 16)
                        .map { i ->
                            var n = trendIndex - i - 1
                            if (n < 0)
                                n += 16
                            val mappedIndex = 6 * n + 28
                            extractPayloadSize(byteArrayOf(data[mappedIndex + 1], data[mappedIndex]))
                        }
                }
                //Truncating the curr time in minutes for trend index
                val minutes = Instant.now().truncatedTo(ChronoUnit.MINUTES)
                val periods = (age - 3) / 15
                val total = if (sensorType != SensorUtils.SensorType.LibreProH) periods % 0x20 else periods
                val remainder = (age - 3) % 15 + 3
                val lastTab4 = if (sensorType != SensorUtils.SensorType.LibreProH) {
                    data[3].toInt()
                } else {
                    ((data[79].toInt() and 255) shl 8) + (data[78].toInt() and 255)
                }
                //get History time from current remainders
                val historyTime = minutes.minus(if (total != lastTab4) {
                    remainder + 15
                } else {
                    remainder
                }.toLong(), ChronoUnit.MINUTES)
                val sensorData = SensorData(
                    data = historyList.toList(),
                    trend = trendList.toList(),
                    lastTab4 = age * 60,
                    sensor_version = sensorType.sensorVersion(),
                    end_time = historyTime.epochSecond,
                    sn = SensorUtils.decodeSerialNumber(uuId, sensorType),
                    sensor_state = SensorUtils.sensorState(data[4])
                )
                //Apply the calibrated values from the API and report the reading
                val completeReading: (CalibrationResponse?) -> Unit = { response ->
                    val startTime = response?.startTime ?: Instant.now().minusSeconds(age * 60.toLong()).toString()
                    patchInfo.setStartTime(startTime)
                    sensorData.data = (response?.data ?: sensorData.data).stream()
                        .map { it.toInt() }
                        .collect(Collectors.toList())
                    sensorData.trend = (response?.trend ?: sensorData.trend).stream()
                        .map { it.toInt() }
                        .collect(Collectors.toList())
                    postReadings(sensorData, devId)
                    val reading = ReadingResult(sensorState = SensorUtils.sensorState(data[4]),
                        resultCode = "success",
                        DeviceId = serialNumber,
                        sensorData = SensorUtils.convertPayloadToCloudPayload(sensorData),
                        patchInfo = patchInfo
                    )
                    completion(reading)
                }
                if (sensorType == SensorUtils.SensorType.LibreProH && !decoder.isComplete()){
                    launchCalibrate(CalibrationRequest(format(data), serialNumber), devId, completeReading)
                }
                else if (sensorType == SensorUtils.SensorType.Libre1New || sensorType == SensorUtils.SensorType.Libre1) {
                    launchCalibrateOne(CalibrationRequest(format(data), serialNumber), devId, completeReading)
                }
                else {
                    postReadings(sensorData, devId)
                    request.execute {
                        val requestStartTime = (it as? SerialResponse)?.startTime()
                        val startTime = if(requestStartTime.isNullOrEmpty() || requestStartTime == "null") {
                            Instant.now().minusSeconds(age * 60.toLong()).toString()
                        } else {
                            requestStartTime
                        }
                        patchInfo.setStartTime(startTime)
                        completion(ReadingResult(
                            sensorState = SensorUtils.sensorState(data[4]),
                            resultCode = "success",
                            DeviceId = serialNumber,
                            sensorData = SensorUtils.convertPayloadToCloudPayload(sensorData),
                            patchInfo = patchInfo
                        ))
                    }
                }
                //formatted raw data and the decoded lists
                val hex = format(data)
                val endTimeString = Instant.ofEpochSecond(historyTime.epochSecond).toString()
                val json = gson.toJson(LogDump(hex, serialNumber, endTimeString, historyList, trendList))
                NfcHelper.postLog(encryptedLog(json))
            }
            nfc.close()
        }
    }
}
