package co.dalnorex.terra.fsl;

import sensor.SensorAsyncTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.example.newu_v2_native.R;
import app.http.TerraManager;
import androidx.activity.ComponentActivity;

import model.ReadingResult;

import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Activity that performs one NFC tag read through SensorAsyncTask and passes the ReadingResult to the
 * static readCallback. It finishes after a read, a cancel or a failed setup.
 */
public class FSLSensor extends ComponentActivity implements NfcAdapter.ReaderCallback {
    public static Consumer<ReadingResult> readCallback;
    private NfcAdapter nfcAdapter;
    private SharedPreferences prefs;
    private String devId;

    /**
     * Order matters. The callback fires before readCallback is cleared, so it runs at most once.
     * The reading flag is cleared before finish so a later startReading can proceed.
     */
    private void handleTagRead(ReadingResult result, Tag tag, boolean launch) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(1000, 60));
        if (readCallback != null) {
            readCallback.accept(result);
        }
        // Suppresses the same tag for 1500 ms so it is not read again right after this result.
        nfcAdapter.ignore(tag, 1500, null, null);
        setReadCallback(null);
        String activity = prefs.getString("co.dalnorex.terra.fslsdkscan", null);
        // The stored activity class is launched only for intent-started reads. An unknown class
        // name is only logged.
        if (activity != null && launch) {
            try {
                Class<?> cls = Class.forName(activity);
                startActivity(new Intent(this, cls));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // startReading refuses to start while this flag is set.
        TerraManager.Companion.getReadingFlag().set(false);
        finish();
    }

    private Unit handleTagReadWithLaunch(Tag tag, ReadingResult result) {
        handleTagRead(result, tag, true);
        return Unit.INSTANCE;
    }

    private Unit handleTagReadSilently(Tag tag, ReadingResult result) {
        handleTagRead(result, tag, false);
        return Unit.INSTANCE;
    }

    /**
     * A cancel reports null to the callback, meaning no result.
     */
    private void onCancel(View v) {
        if (readCallback != null) {
            readCallback.accept(null);
        }
        readCallback = null;
        finish();
    }

    public static void setReadCallback(Consumer<ReadingResult> callback) {
        readCallback = callback;
    }

    void startReading(Intent intent, Tag... tags) {
        Log.d("FSLSensor", "Doing reading");
        // Gives up when there is nothing to read, no stored device id, or the reading flag is
        // already set.
        if ((intent == null && tags.length == 0) || devId == null || TerraManager.Companion.getReadingFlag().get()) {
            Log.e("FSLSensor", "Doing reading err 1");
            finish();
            return;
        }
        SensorAsyncTask sensorTaskInstance = new SensorAsyncTask(devId, this);
        // A TECH_DISCOVERED intent carries its tag as an extra. Such reads launch the configured
        // activity afterwards.
        if (intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Log.e("FSLSensor", "Doing reading err 2");
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            sensorTaskInstance.readData(tag, result -> this.handleTagReadWithLaunch(tag, result));
            return;
        }

        // An intent without a tag and no tag argument leaves the activity open, waiting for reader
        // mode to deliver one.
        if (tags.length == 0) return;

        Log.e("FSLSensor", "Doing reading err 3");

        Tag tag = tags[0];
        sensorTaskInstance.readData(tag, result -> this.handleTagReadSilently(tag, result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("FSLSensor", "Creating FSLSensor Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsl_sensor);
        prefs = getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE);
        devId = prefs.getString("co.dalnorex.dev.id", null);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // If the SDK flag is missing or the device has no NFC adapter, null is reported to the
        // callback and the activity closes.
        if (!prefs.getBoolean("co.dalnorex.terra.fslsdk", false) || nfcAdapter == null) {
            Log.e("FSLSensor", "FSL has not yet been enabled. Did you call initConnection with FSL yet?");
            if (readCallback != null) {
                readCallback.accept(null);
            }
            readCallback = null;
            finish();
            return;
        }

        findViewById(R.id.cancel_button).setOnClickListener(v -> this.onCancel(v));
        startReading(getIntent());
        Log.d("FSLSensor", "FSLSensor Activity created");
    }

    @Override
    protected void onPause() {
        nfcAdapter.disableReaderMode(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Bundle options = new Bundle();
        // Reader mode is active only between onResume and onPause, so tags reach onTagDiscovered
        // only in the foreground.
        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
        super.onResume();
    }

    @Override // android.nfc.NfcAdapter.ReaderCallback
    public void onTagDiscovered(final Tag tag) {
        startReading(null, tag);
    }
}
