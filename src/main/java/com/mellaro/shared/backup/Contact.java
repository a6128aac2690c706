/*
 * Plain data record for one contact; sortKey starts as an empty string, and every other field
 * starts as null.
 */
package com.mellaro.shared.backup;

public class Contact {
    public Long contactId;
    public String name;
    public String indexedText;
    public String phoneNumber;
    public Long photoId;
    public String fullPinYin;
    public String simplePinYin;
    public String sortKey = "";
}
