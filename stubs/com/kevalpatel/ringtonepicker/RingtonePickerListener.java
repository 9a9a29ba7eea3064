// Small replacement for the ringtone picker library (not served here): what the picker hands on.
package com.kevalpatel.ringtonepicker;

import android.net.Uri;

public interface RingtonePickerListener {
    void OnRingtoneSelected(String ringtoneName, Uri ringtoneUri);
}
