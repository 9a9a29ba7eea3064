// Small working replacement for the ringtone picker library (not served here): lists the sounds that
// RingtoneManager has for the added types (plus Default and Silent when asked) in a dialog, plays the
// clicked one when asked, and hands the chosen title and Uri (null for Silent) to the listener on the
// positive button.
package com.kevalpatel.ringtonepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class RingtonePickerDialog {

    public static class Builder {
        private final Context context;
        private final List<Integer> ringtoneTypes = new ArrayList<>();
        private String title, positiveButtonText, cancelButtonText;
        private Uri currentRingtoneUri;
        private boolean displayDefault, displaySilent, playSample;
        private RingtonePickerListener listener;
        private Ringtone sample;

        /**
         * The fragment manager is ignored and a plain AlertDialog is shown, where the library
         * shows its picker as a dialog fragment through this manager.
         */
        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCurrentRingtoneUri(Uri currentRingtoneUri) {
            this.currentRingtoneUri = currentRingtoneUri;
            return this;
        }

        public Builder displayDefaultRingtone(boolean displayDefault) {
            this.displayDefault = displayDefault;
            return this;
        }

        public Builder displaySilentRingtone(boolean displaySilent) {
            this.displaySilent = displaySilent;
            return this;
        }

        public Builder setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder setCancelButtonText(String cancelButtonText) {
            this.cancelButtonText = cancelButtonText;
            return this;
        }

        public Builder setPlaySampleWhileSelection(boolean playSample) {
            this.playSample = playSample;
            return this;
        }

        public Builder setListener(RingtonePickerListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addRingtoneType(int ringtoneType) {
            ringtoneTypes.add(ringtoneType);
            return this;
        }

        public void show() {
            final List<String> titles = new ArrayList<>();
            final List<Uri> uris = new ArrayList<>();
            if (displaySilent) {
                titles.add("Silent");
                uris.add(null);
            }
            for (int type : ringtoneTypes) {
                if (displayDefault) {
                    titles.add("Default");
                    uris.add(RingtoneManager.getDefaultUri(type));
                }
                RingtoneManager manager = new RingtoneManager(context);
                manager.setType(type);
                Cursor cursor = manager.getCursor();
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    uris.add(manager.getRingtoneUri(cursor.getPosition()));
                }
                cursor.close();
            }

            final int[] chosen = {uris.indexOf(currentRingtoneUri)};
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setSingleChoiceItems(titles.toArray(new String[0]), chosen[0], (dialog, which) -> {
                        chosen[0] = which;
                        stopSample();
                        // getRingtone answers null for a sound that can't be opened
                        sample = playSample && uris.get(which) != null ? RingtoneManager.getRingtone(context, uris.get(which)) : null;
                        if (sample != null) {
                            sample.play();
                        }
                    })
                    .setPositiveButton(positiveButtonText, (dialog, which) -> {
                        if (chosen[0] >= 0) {
                            listener.OnRingtoneSelected(titles.get(chosen[0]), uris.get(chosen[0]));
                        }
                    })
                    .setNegativeButton(cancelButtonText, null)
                    .setOnDismissListener(dialog -> stopSample())
                    .show();
        }

        private void stopSample() {
            if (sample != null) {
                sample.stop();
            }
        }
    }
}
