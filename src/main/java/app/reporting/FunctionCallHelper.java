package app.reporting;

import com.google.android.gms.internal.measurement.zzbl;
import com.google.android.gms.internal.measurement.zzh;

import java.util.List;

public final class FunctionCallHelper {
    /**
     * Passes the function's name, funcIdx and the list to zzh.zzh, then returns the list element
     * at nameIdx.
     */
    public static Object invokeFunction(zzbl in, int funcIdx, List names, int nameIdx) {
        String name = in.name();
        zzh.zzh(name, funcIdx, names);

        return names.get(nameIdx);
    }
}
