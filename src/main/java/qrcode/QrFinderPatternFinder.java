/*
 * Subclasses ZXing's FinderPatternFinder and passes the image and callback through unchanged. It
 * adds a comparator that orders finder patterns by estimated module size, largest first, and a
 * shared empty FinderPatternInfo array.
 */
package qrcode;

import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.io.Serializable;
import java.util.Comparator;

public final class QrFinderPatternFinder extends FinderPatternFinder {
    public QrFinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
        super(image, resultPointCallback);
    }

    public static final class ModuleSizeComparator implements Serializable, Comparator{

        @Override
        public final int compare(Object first, Object second) {
            // Subtracts the first size from the second, so larger sizes sort first: with sizes 3.0
            // and 2.5, diff is -0.5 and compare returns -1. Arguments that are not FinderPattern
            // objects throw ClassCastException.
            double diff = ((FinderPattern)second).getEstimatedModuleSize() - ((FinderPattern)first).getEstimatedModuleSize();
            return diff < 0.0D?-1:(diff > 0.0D?1:0);
        }
    }

    /**
     * A zero-length array can be shared safely, since it has no elements to change.
     */
    public static final FinderPatternInfo[] EMPTY_INFOS = new FinderPatternInfo[0];
}
