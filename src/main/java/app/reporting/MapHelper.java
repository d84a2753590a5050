/*
 * Holds two map-filling helpers. One stores a new empty list under a key and returns it for the
 * caller to fill. The other stores XMSSMTParameters built from height, layers and digest under key
 * h.
 */
package app.reporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.pqc.crypto.xmss.XMSSMTParameters;

public final class MapHelper {
    public static ArrayList putNewList(LinkedHashMap builder, Object key) {
        ArrayList arrayList = new ArrayList<Object>();
        // put replaces any list already under the key, so earlier entries for that key are lost.
        builder.put(key, arrayList);
        return arrayList;
    }

    public static void putParameters(int height, int layers, ASN1ObjectIdentifier treeDigest, HashMap builder, Integer h) {
        builder.put(h, new XMSSMTParameters(height, layers, treeDigest));
    }
}
