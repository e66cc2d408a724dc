/*
 * Registers a ShakeDetector on the default accelerometer while the service exists and unregisters
 * it when the service is destroyed. The shake callback is empty, so detections have no effect
 * here. Binding returns a binder whose getService gives clients this service instance.
 */
package com.dorsazo.app.ShakeDetector;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

public class ShakeService extends Service {
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // ShakeDetector initialization
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake(int count) {
            }
        });

        // SENSOR_DELAY_UI sets the sample rate. The same mShakeDetector object must be passed to
        // unregisterListener in onDestroy for the registration to be removed.
        mSensorManager.registerListener(mShakeDetector, accelerometer,	SensorManager.SENSOR_DELAY_UI);
    }
    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(mShakeDetector);
        // The service is no longer used and is being destroyed
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new ServiceBinder();
    }

    public class ServiceBinder extends Binder {
        public ShakeService getService() {
            return ShakeService.this;
        }
    }
}
