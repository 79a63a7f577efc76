/*
 * Turns accelerometer and magnetometer readings into a compass heading and a pitch-based stability
 * signal. Each reading runs updateHeading, which splits azimuth samples by sign. After 20 samples
 * it averages them with wrap-around handling, negates the result, unwraps it near the previous
 * heading and reports it to the listener. Pitch changes, sampled at most once every 200 ms, fill
 * deltaHistory, which isStable averages. start registers the listeners and stop removes them.
 */
package tw.melmemex.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import tw.melmemex.utils.BoundedList;

/**
 * Local Sensor Class
 * with a stabilization check
 */
class Sensor {
    private final String tag = Sensor.class.getSimpleName();

    private android.hardware.Sensor accelerometer;
    private android.hardware.Sensor compass;
    private SensorManager sensorManager;

    private boolean stable = false;
    private float heading = 0;
    private float lastHeading = 0;
    private long lastUpdateTime = 0;
    /**
     * Holds the last 20 pitch changes in degrees, each capped at 1.
     */
    private BoundedList<Float> deltaHistory = new BoundedList<>(20);
    private OnSensorHeadingListener headingListener;
    /**
     * Stays medium until the system reports an accuracy change.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;

    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];

    /**
     * The capacity is 90, but both lists are cleared once they hold 20 samples between them.
     */
    private BoundedList<Float> positiveHeadings = new BoundedList<>(90);
    private BoundedList<Float> negativeHeadings = new BoundedList<>(90);

    private Context context;

    public interface OnSensorHeadingListener {
        void onSensorHeadingListener(float heading, int accuracy);
    }

    /**
     * sensorManager is set only when both sensor features exist; otherwise start and stop do
     * nothing.
     */
    public Sensor(Context context, OnSensorHeadingListener onSensorHeadingListener) {
        this.context = context;
        headingListener = onSensorHeadingListener;
        if (hasRequiredSensors(context)) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    public boolean hasRequiredSensors(Context context) {
        PackageManager PM = context.getPackageManager();
        boolean acc = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean mag = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        return acc && mag;
    }

    public void start() {
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
            compass = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(sensorListener, compass, SensorManager.SENSOR_DELAY_GAME);
            // Computes a heading right away from whatever readings are already stored.
            updateHeading();
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    public boolean isStable() {
        float total = 0;
        for (float delta : deltaHistory) {
            total += delta;
        }
        // Stable means the mean capped pitch change over the last 20 samples is below 0.8. With
        // an empty history this divides 0 by 0, gives NaN, and the result is false.
        stable = (total / deltaHistory.size()) < 0.8f;
        return stable;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        boolean initialized = true;

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == android.hardware.Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values;
            }

            if (event.sensor.getType() == android.hardware.Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values;
            }

            updateHeading();
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
            Sensor.this.accuracy = accuracy;
        }
    };

    float lastPitch = Float.NaN;

    private void updateHeading() {
        // The lock is the class object, so it is shared by every Sensor instance.
        synchronized (Sensor.class) {
            float[] values = new float[3];
            float[] R = new float[9];
            // Without a matrix (both sensors not yet reported) there is no heading to add.
            if (!SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) return;
            SensorManager.getOrientation(R, values);

            //convert radians to degrees
            values[0] = (float) Math.toDegrees(values[0]);
            values[1] = (float) Math.toDegrees(values[1]);

            long currentTime = System.currentTimeMillis();

            //device heading caculation
            if (values[0] >= 0) {
                // Samples are split by sign so that readings near ±180 do not cancel to about 0
                // when averaged.
                positiveHeadings.add(values[0]);
            }
            else {
                negativeHeadings.add(values[0]);
            }

            if (positiveHeadings.size() + negativeHeadings.size() >= 20) {
                float totalPositiveHeading = 0;
                float totalNegativeHeading = 0;
                float meanPositiveHeading = 0;
                float meanNegativeHeading = 0;

                for (float value : positiveHeadings) {
                    totalPositiveHeading += value;
                }

                for (float value : negativeHeadings) {
                    totalNegativeHeading += value;
                }

                if (positiveHeadings.size()!=0) {
                    meanPositiveHeading = totalPositiveHeading / positiveHeadings.size();
                }

                if (negativeHeadings.size()!=0) {
                    meanNegativeHeading = totalNegativeHeading / negativeHeadings.size();
                }

                // When both sides have values and their means are far apart,
                // wrap the negative mean around
                // Ex : 10, 90 / -10, -90
                // Ex : 10, -90
                if (positiveHeadings.size()!=0&&negativeHeadings.size()!=0) {
                    // Example: a positive mean of 170 and a negative mean of -170 differ by 340,
                    // so the negative mean becomes 190; ten samples of each average to 180.
                    if ((meanPositiveHeading - meanNegativeHeading) >= 180) {
                        meanNegativeHeading += 360;
                    }
                }

                // The weighted mean is negated, so the reported heading moves opposite to the raw
                // azimuth.
                heading = -1*((meanPositiveHeading * positiveHeadings.size()) + (meanNegativeHeading * negativeHeadings.size())) / (positiveHeadings.size() + negativeHeadings.size());

                // Heading correction
                while (Math.abs(heading - lastHeading) >= 180)
                {
                    if (Math.abs(heading + 360 - lastHeading) < Math.abs(heading - lastHeading)) {
                        heading += 360;
                    }
                    else if (Math.abs(heading - 360 - lastHeading) < Math.abs(heading - lastHeading)) {
                        heading -= 360;
                    }
                    else{
                        break;
                    }
                }

                if (headingListener != null) {
                    headingListener.onSensorHeadingListener(heading, accuracy);
                }

                // Clearing both lists makes each reported heading an average of a fresh batch of
                // samples.
                positiveHeadings.clear();
                negativeHeadings.clear();
                lastHeading = heading;
            }

            // The first pitch seeds lastPitch, so the first recorded delta is 0.
            if (Float.isNaN(lastPitch))
                lastPitch = values[1];


            //stabilization check
            if (currentTime - lastUpdateTime > 200) {
                // The cap keeps one jolt from dominating the mean: pitch 2.5 against 0.5 records
                // 1.0, not 2.0.
                float deltaValue = Math.min(Math.abs(values[1] - lastPitch), 1.0f);
                deltaHistory.add(deltaValue);
                lastPitch = values[1];
                lastUpdateTime = currentTime;
            }
        }
    }
}
