/*
 * Offers one shared Rx Func1 that casts its input to Integer for
 * FavoritesService.isRemoveSuccessful. It also has a helper that appends an int and a char, then
 * returns all of the builder's text.
 */
package app.reporting;

import com.alvavex.svenbenny.applib.services.FavoritesService;

import rx.functions.Func1;

public final class FavoriteIdFunction implements Func1 {
    public static final FavoriteIdFunction instance = new FavoriteIdFunction();

    @Override // rx.functions.Func1
    public Object call(Object obj) {
        return FavoritesService.isRemoveSuccessful((Integer) obj);
    }

    public static String buildKey(StringBuilder sb, int view, char kind) {
        sb.append(view);
        sb.append(kind);
        return sb.toString();
    }
}
