/*
 * Service base that receives fired geotriggers in a start intent and asks the subclass which ones
 * it handled. It then sends the handled list and the full list back to PlotBackgroundService with
 * a mark-handled action.
 */
package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of an app's geotrigger handler service (declared in its manifest). It gets the geotriggers
 * that fired and returns those it handled.
 */
public abstract class GeotriggerHandler extends Service {
    public abstract List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.calravik.retail.android.plot.HandleGeotriggers".equals(intent.getAction())) {
            // Sets the class loader that is needed to unparcel the Geotrigger list.
            intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
            ArrayList<Geotrigger> all = intent.getParcelableArrayListExtra("geotriggers");
            Intent handled = new Intent("com.calravik.retail.android.plot.MarkGeotriggersHandled").setClass(this, PlotBackgroundService.class);
            handled.putParcelableArrayListExtra("handled_geotriggers", new ArrayList<Geotrigger>(handleGeotriggers(all)));
            handled.putParcelableArrayListExtra("all_geotriggers", all);
            startService(handled);
        }
        // The service stops on every start, whether or not the action matched. START_NOT_STICKY
        // means a killed service is not restarted to redo the work.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
