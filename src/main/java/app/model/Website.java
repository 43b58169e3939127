/*
 * Value holder pairing a page title with a url, whose equality, hash and text form all use both
 * fields; the constructor's defaults bitmask lets callers leave either field empty.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

public final class Website {
  public String title;
  
  public String url;
  
  // Bit 0 of defaults selects an empty title, bit 1 an empty url.
  public Website(String title, String url, int defaults) {
    if ((defaults & 1) != 0)
      title = ""; 
    if ((defaults & 2) != 0)
      url = ""; 
    // The null checks run after the defaults, so a null argument is accepted only when its bit is
    // set.
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(url, "url");
    this.title = title;
    this.url = url;
  }
  
  /**
   * Passing 3 sets both bits, so both fields start as empty strings.
   */
  public Website() { this(null, null, 3); }

  
  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof Website) {
        Website website = (Website)other;
        if (Intrinsics.areEqual(this.title, website.title) && 
          
          Intrinsics.areEqual(this.url, website.url))
          return true; 
      } 
      return false;
    } 
    return true;
  }

  
  @Override
  public int hashCode() {
    String str = this.title;
    // The fields are public and can be reassigned to null later, hence the null guards; for
    // example, title "a" (hash 97) and url "" give 97*31+0=3007.
    int j = ((str != null) ? str.hashCode() : 0) * 31;
    str = this.url;
    return j + ((str != null) ? str.hashCode() : 0);
  }

  
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Website(title=");
    stringBuilder.append(this.title);
    stringBuilder.append(", url=");
    stringBuilder.append(this.url);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
