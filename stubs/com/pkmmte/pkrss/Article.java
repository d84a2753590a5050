// Small replacement for PkRSS's Article (com.pkmmte.pkrss, not served by any registry): an RSS
// article handed to the article grid page. The app reads none of its fields; it is Serializable
// so it can travel in a Bundle.
package com.pkmmte.pkrss;

import java.io.Serializable;

public class Article implements Serializable {
}
