/*
 * Asks for a number of minutes from 1 to 120 in an alert dialog and, when OK is pressed, reports
 * the picked value to the listener set beforehand; Cancel only closes the dialog.
 */
package picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class NumberPickerDialog extends DialogFragment {

    private NumberPicker.OnValueChangeListener valueChangeListener;

    /**
     * Set this before the dialog can be confirmed, because the OK handler calls it.
     */
    public void setValueChangeListener(NumberPicker.OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker numberPicker = new NumberPicker(requireActivity());
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(120);

        return new AlertDialog.Builder(requireActivity())
                .setTitle("Minutes")
                .setView(numberPicker)
                .setPositiveButton("OK", (dialog, which) ->
                        valueChangeListener.onValueChange(numberPicker, numberPicker.getValue(), numberPicker.getValue()))
                .setNegativeButton("Cancel", null)
                .create();
    }
}
