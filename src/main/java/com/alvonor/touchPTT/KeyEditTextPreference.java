/*
 * Preference dialog that stores either free text or one entry from a fixed list of special key
 * codes as a single persisted string. The constructor loads two string-array resources into a
 * description-to-code map and an ordered code list. onPrepareDialogBuilder builds the radio
 * buttons, text field and spinner, and preselects whichever form matches the value given through
 * setValue. onDialogClosed then persists the value from whichever control is enabled, so setValue
 * must be called before the dialog is prepared for the preselection to apply.
 */
package com.alvonor.touchPTT;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class KeyEditTextPreference extends DialogPreference {
	
    private EditText input;
    private RadioButton textRadio;
    private RadioButton specialRadio;
    private Spinner specialSpinner;
    private LinearLayout container = null;
    /**
     * Value used to preselect the dialog; it is only assigned through setValue.
     */
    private String value;
    /**
     * Maps each description shown in the spinner to its code, paired by index, so entry i of one
     * array belongs with entry i of the other.
     */
    private HashMap descToCode = new HashMap();
    /**
     * Codes in resource order, so a code's index here equals its description's position in the
     * spinner adapter.
     */
    private ArrayList specialValues = new ArrayList();
    private Context context;

    public KeyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setPersistent(true);
        String [] specialKeyDesc = context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc);
        String [] specialKeyCodes = context.getResources().getStringArray(R.array.settings_KeyCode_Special);
        // The loop runs over the code array's length, so the description array must be at least as
        // long or the lookup throws ArrayIndexOutOfBoundsException.
        for (int i=0;i<specialKeyCodes.length;i++) {
            descToCode.put(specialKeyDesc[i], specialKeyCodes[i]);
            specialValues.add(specialKeyCodes[i]);
        }
    }
    
    /**
     * Accepts a value only if it has the shape '>', two letters, digits or underscores, then '~'
     * (for example '>a1~'), and it is also one of the loaded codes; a matching string that is not
     * in the list is treated as text.
     */
    private boolean isSpecialKey(String value) {
        return (Pattern.compile("^>[\\d\\w]{2}~$", Pattern.UNICODE_CASE).matcher(value).find() && descToCode.containsValue(value)); 
    }
    
    @Override  
    protected void onDialogClosed(boolean positiveResult) {  
        super.onDialogClosed(positiveResult);  
        if (positiveResult) {
            // The spinner's enabled state, not the radio buttons, decides which control is saved;
            // the radio listeners and the preselection keep the two in step. The controls are
            // created in onPrepareDialogBuilder, so that must have run first.
            if (specialSpinner.isEnabled()) {
                String desc = (String) specialSpinner.getSelectedItem();
                String value = (String) descToCode.get(desc);
                // A description missing from the map leaves the stored value unchanged.
                if (value != null) {
                    persistString(value);
                }
            } else {
                persistString(input.getText().toString());                
            }
        }
    }  
	
    @Override  
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {  
        super.onPrepareDialogBuilder(builder); 
        // Every view is rebuilt each time the dialog is prepared, so the fields always refer to
        // the controls of the dialog currently shown.
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setMinimumWidth(400);
        container.setPadding(20,20,20,20);
        container.setOrientation(LinearLayout.VERTICAL);    
        input = new EditText(context);
        input.setSingleLine(false);
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textRadio = new RadioButton(context);
        specialRadio = new RadioButton(context);
        specialSpinner = new Spinner(context);
        // The adapter shows the same description array that fed descToCode, in the same order, so
        // spinner positions line up with specialValues.
        ArrayAdapter sp = new ArrayAdapter(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.settings_KeyCode_Special_desc));
        sp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        specialSpinner.setAdapter(sp);
        
       	textRadio.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			textRadio.setChecked(true);
    			specialRadio.setChecked(false);
    			input.setEnabled(true);
    			input.setFocusable(true);
    			input.setFocusableInTouchMode(true);
    			input.requestFocus();
    			// Re-applies the current text with an editable buffer so the field can be typed in
    			// again.
    			input.setText(input.getText(), TextView.BufferType.EDITABLE);
    			specialSpinner.setEnabled(false);
    		}
    	});
       	
       	specialRadio.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			textRadio.setChecked(false);
    			specialRadio.setChecked(true);
    			input.setEnabled(false);
       			input.clearFocus();
    			input.setFocusable(false);
    			input.setFocusableInTouchMode(false);
    			// Keeps the typed text visible but switches it to a plain buffer while the spinner
    			// is the active choice.
    			input.setText(input.getText(), TextView.BufferType.NORMAL);
    			specialSpinner.setEnabled(true);
    		}
    	});
       	
       	// Default state before any value is known: text mode with the spinner disabled.
       	specialSpinner.setEnabled(false);
        textRadio.setChecked(true);
        
        if (value != null) {
            if (isSpecialKey(value)) {
                textRadio.setChecked(false);
    			specialRadio.setChecked(true);
    			input.setEnabled(false);
       			input.clearFocus();
    			input.setFocusable(false);
    			input.setFocusableInTouchMode(false);
    			input.setText(input.getText(), TextView.BufferType.NORMAL);
    			specialSpinner.setEnabled(true);
    			// isSpecialKey has already confirmed the code is in the list, so indexOf returns a
    			// real position, which is also the matching description's spinner position.
    			specialSpinner.setSelection(specialValues.indexOf(value));
            } else {
            	input.setText(value);
            	textRadio.setChecked(true);
            	specialRadio.setChecked(false);
            	input.setEnabled(true);
            	input.setFocusable(true);
            	input.setFocusableInTouchMode(true);
            	input.requestFocus();
            	input.setText(input.getText(), TextView.BufferType.EDITABLE);
            	specialSpinner.setEnabled(false);
            }
        }
        
        LinearLayout textRow = new LinearLayout(context);
        textRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textRow.setOrientation(LinearLayout.HORIZONTAL);   
        textRow.addView(textRadio);
        textRow.addView(input);
        LinearLayout specialRow = new LinearLayout(context);
        specialRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        specialRow.setOrientation(LinearLayout.HORIZONTAL);  
        specialRow.addView(specialRadio);
        specialRow.addView(specialSpinner); 
        // The special-key row is added first, so it appears above the text row.
        container.addView(specialRow);
        container.addView(textRow);
        builder.setView(container);    
    }
    
    protected void setValue(String value) {
        this.value = value;
    }
    
}
