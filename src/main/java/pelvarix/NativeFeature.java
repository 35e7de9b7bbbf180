/*
 * Lists the device features an ad can ask for, each paired with its string name, with lookup from
 * the name to the constant and back through toString.
 */
package pelvarix;

public enum NativeFeature {
    SMS("sms"),
    TEL("tel"),
    CALENDAR("calendar"),
    STORE_PICTURE("storePicture"),
    INLINE_VIDEO("inLineVideo"),
    VPAID("vpaid"), LOCATION("location");

    public String value;

    private NativeFeature(String s) {
        this.value = s;
    }

    /**
     * Matches value exactly and case-sensitively, and returns null for a null, empty or unknown
     * name. For example, "storePicture" gives STORE_PICTURE but "storepicture" gives null.
     */
    public static NativeFeature fromValue(String s) {
        if(s != null && !s.isEmpty()) {
            NativeFeature[] names = values();
            int length = names.length;

            for(int i = 0; i < length; ++i) {
                NativeFeature t = names[i];
                if(t.value.equals(s)) {
                    return t;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
