/*
 * Adapts a zzee object to the zziq interface by forwarding each call to it and returning its
 * result unchanged. The wrapper adds no logic or state of its own. The delegate's method names do
 * not match the interface's, so each method pins one interface member to one delegate member.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzee;
import com.google.android.gms.measurement.internal.zzhk;
import com.google.android.gms.measurement.internal.zzhl;
import com.google.android.gms.measurement.internal.zziq;

import java.util.List;
import java.util.Map;

public final class MeasurementDelegate implements zziq {
    /**
     * Receives every forwarded call and is the only state the class holds.
     */
    public final zzee delegate;

    public MeasurementDelegate(zzee delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int zza(String string) {
        return this.delegate.zza(string);
    }

    @Override
    public final long zzb() {
        return this.delegate.zzb();
    }

    /**
     * The mapping is not by name: zzg goes to the delegate's zzh, and the later string getters
     * shift the same way.
     */
    @Override
    public final Object zzg(int n) {
        return this.delegate.zzh(n);
    }

    @Override
    public final String zzh() {
        return this.delegate.zzl();
    }

    @Override
    public final String zzi() {
        return this.delegate.zzm();
    }

    @Override
    public final String zzj() {
        return this.delegate.zzn();
    }

    @Override
    public final String zzk() {
        return this.delegate.zzo();
    }

    @Override
    public final List zzm(String first, String second) {
        return this.delegate.zzp(first, second);
    }

    @Override
    public final Map zzo(String first, String second, boolean flag) {
        return this.delegate.zzq(first, second, flag);
    }

    @Override
    public final void zzp(String string) {
        this.delegate.zzu(string);
    }

    @Override
    public final void zzq(String first, String second, Bundle bundle) {
        this.delegate.zzv(first, second, bundle);
    }

    @Override
    public final void zzr(String string) {
        this.delegate.zzw(string);
    }

    @Override
    public final void zzs(String first, String second, Bundle bundle) {
        this.delegate.zzy(first, second, bundle);
    }

    /**
     * The extra long argument is passed through as is, so any conversion must happen before this
     * call.
     */
    @Override
    public final void zzt(String first, String second, Bundle bundle, long time) {
        this.delegate.zzz(first, second, bundle, time);
    }

    /**
     * zzu and zzx take the same zzhl type but reach different delegate methods, zzB and zzO, so
     * swapping them would change which delegate call runs.
     */
    @Override
    public final void zzu(zzhl handler) {
        this.delegate.zzB(handler);
    }

    @Override
    public final void zzv(Bundle bundle) {
        this.delegate.zzD(bundle);
    }

    @Override
    public final void zzw(zzhk handler) {
        this.delegate.zzJ(handler);
    }

    @Override
    public final void zzx(zzhl handler) {
        this.delegate.zzO(handler);
    }
}
