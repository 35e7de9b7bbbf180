/*
 * Pairs a string with a boolean flag, which is read back through isEnabled.
 */
package pelvarix;

public class TextFlagPair {

    public String text;

    public boolean flag;

    public TextFlagPair(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }
    
    public String getText(){
    	return text;
    }
    
    public boolean isEnabled(){
    	return flag;
    }
}
