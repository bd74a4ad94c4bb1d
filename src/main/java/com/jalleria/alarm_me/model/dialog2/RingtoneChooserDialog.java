/*
 * Lists every BuiltInRingtone, previews a tapped one through an AlarmMediaPlayer and hands the
 * confirmed choice to a RingtoneSelectListener. The list, adapter and confirm button are bound in
 * setupDialog on first show. show(selected) then preselects the caller's ringtone, or clears the
 * selection and disables confirm until a row is tapped. The player is reset before every preview
 * and on dismissal, including outside-tap cancel through the dismiss listener. BuiltInRingtone
 * also encodes each ringtone as a marked string that AppRingtone stores and parses back into a
 * resource uri.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone.AlarmMediaPlayer;
import com.jalleria.alarm_me.adapters.RingtoneListAdapter;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.ringtone.AppRingtone;
import com.jalleria.alarm_me.util.Logger;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for selecting a ringtone.
 */
public class RingtoneChooserDialog extends BaseDialog<RingtoneChooserDialog.BuiltInRingtone> {
    private final static Logger log = new Logger(RingtoneChooserDialog.class);
    private RingtoneSelectListener listener;
    private RingtoneListAdapter adapter;
    private ListView ringtoneList;
    private TextView positiveButton;
    private AlarmMediaPlayer player;

    public RingtoneChooserDialog(final Context context) {
        super(context, R.layout.ringtone_chooser_dialog);
        // Playback errors show a short toast, and the exception is logged when one is given.
        player = new AlarmMediaPlayer(context, new AlarmMediaPlayer.ErrorListener() {
            @Override
            public void onError(final ErrorType errorType, final Exception e) {
                Toast.makeText(getContext(), R.string.something_went_wrong_playing_ringtone, Toast.LENGTH_SHORT).show();
                if (e != null) {
                    log.logThrowable(e);
                }
            }
        });
    }

    @Override
    void setupDialog(final Dialog dialog) {
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                switch (view.getId()) {
                    case R.id.positiveButton:
                        // Confirm acts only once the adapter has a selection; otherwise the tap is
                        // ignored and the dialog stays open.
                        final BuiltInRingtone selected = adapter.getSelectedRingtone();
                        if (selected != null) {
                            // The listener is called before dismiss, so it must have been set
                            // through setListener before the user can confirm.
                            listener.onRingtoneSelected(selected);
                            dismiss();
                        }
                        break;
                    case R.id.negativeButton:
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        // Outside-tap cancel closes the platform dialog without going through the dismiss override
        // below, so this listener is what stops a preview in that case.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                log.logInfo("OnDismissed");
                player.reset();
            }
        });
        dialog.findViewById(R.id.negativeButton).setOnClickListener(onClickListener);
        ringtoneList = dialog.findViewById(R.id.ringtoneList);
        positiveButton = dialog.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(onClickListener);
        // Must run after ringtoneList is looked up, because it installs the adapter on that view.
        initAdapter();
        ringtoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // Marks the tapped row so getSelectedRingtone below returns it.
                adapter.playItem(i, true);
                positiveButton.setTextColor(Color.WHITE);
                positiveButton.setEnabled(true);
                playRingtone(adapter.getSelectedRingtone());
            }
        });
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void dismiss() {
        //reset
        player.reset();
        super.dismiss();
    }

    private void playRingtone(final BuiltInRingtone builtInRingtone) {
        log.logCrash("Playing ringtone.... " + builtInRingtone.name());
        //reset
        player.reset();
        final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The preview uses the current music-stream volume, read on every tap, while the stream
        // type comes from AlertType.HEADPHONE.
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        log.logInfo("current vol: " + currentVolume);
        player.setUp(AlertType.HEADPHONE.getStreamType(), builtInRingtone.toRingtoneSource(), currentVolume);
        player.startPlayback(null);
    }

    public void setListener(final RingtoneSelectListener listener) {
        this.listener = listener;
    }

    public void show(final BuiltInRingtone selectedRingtone) {
        // super.show must come first: on the first call it builds the dialog, and setupDialog
        // creates the adapter and positiveButton used below.
        super.show();
        if (selectedRingtone != null) {
            log.logCrash("Showing: " + selectedRingtone.name());
            adapter.selectRingtone(selectedRingtone);
            positiveButton.setTextColor(Color.WHITE);
            positiveButton.setEnabled(true);
        } else {
            adapter.clearSelection();
            // With no selection the confirm button is grayed and disabled until an item tap
            // enables it again.
            positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.alarm_me_gray));
            positiveButton.setEnabled(false);
        }
    }

    private void initAdapter() {
        // One item per enum constant, added in declaration order, so the list shows the ringtones
        // in that order.
        final List<RingtoneListAdapter.RingtoneItem> ringtones = new ArrayList<>();
        for (final BuiltInRingtone builtInRingtone : BuiltInRingtone.values()) {
            ringtones.add(new RingtoneListAdapter.RingtoneItem(builtInRingtone));
        }
        adapter = new RingtoneListAdapter(getContext(), ringtones);
        ringtoneList.setAdapter(adapter);
    }

    /**
     * Ringtone select listener
     */
    public interface RingtoneSelectListener {
        void onRingtoneSelected(BuiltInRingtone ringtone);
    }

    /**
     * Current available ringtones.
     */
    public enum BuiltInRingtone implements Serializable {
        BELLS(R.raw.bells),
        BELLS_2(R.raw.bells2),
        BELLS_3(R.raw.bells3),
        PIANO(R.raw.piano),
        FUNKY(R.raw.funky),
        BOOM_BOOM(R.raw.boom_boom),
        BOOM_BOOM_2(R.raw.boom_boom2),
        BOOM_BOOM_3(R.raw.boom_boom3),
        LET_US_GET_STARTED(R.raw.let_us_get_started),
        LUX(R.raw.lux),
        REAL_SMOOTH(R.raw.realll_smooooth),
        TECHNICAL(R.raw.technical),
        TECHNICAL_2(R.raw.technical2),
        TECHNICAL_CHORDS(R.raw.technical_chords),
        TECHNICAL_CHORDS_2(R.raw.technical_chords2),
        UP_BEAT(R.raw.upbeat);

        private final int resId;

        BuiltInRingtone(final int resId) {
            this.resId = resId;
        }

        /**
         * Inverse of toFormattedString: the string must split into exactly three parts, with AMRFI
         * at both ends and an enum name between. For AMRFI!___!PIANO!___!AMRFI the parts are
         * AMRFI, PIANO and AMRFI, and PIANO is returned. A wrong part count, wrong markers or an
         * unknown name (valueOf throws, caught below) each log and give null. A null input throws
         * from split.
         */
        public static BuiltInRingtone fromFormattedString(final String formattedString) {
            //validate and get value
            final String[] values = formattedString.split("!___!");
            if (values.length != 3) {
                log.logCrash("Could not find enum value for formattedString: " + formattedString);
                return null;
            }

            try {
                if (values[0].equals("AMRFI") && values[2].equals("AMRFI")) {
                    return BuiltInRingtone.valueOf(values[1]);
                }
            } catch (final Exception ex) {
                log.logThrowable(new IllegalStateException("Could not find enum for val: " + values[1], ex));
                return null;
            }

            //no match
            log.logCrash("Could not find enum value for formattedString: " + formattedString + " validation failed!");
            return null;
        }

        public int getResId() {
            return resId;
        }

        /**
         * BOOM_BOOM_2 lowercases and splits into boom, boom and 2. Each part is capitalised and
         * followed by a space, and cutting the final space gives Boom Boom 2.
         */
        public String getDisplayName(final Context context) {
            String stringValue = "";
            for (final String value : name().toLowerCase().split("_")) {
                stringValue += value.substring(0, 1).toUpperCase() + value.substring(1);
                stringValue += " ";
            }

            return stringValue.substring(0, stringValue.length() - " ".length());
        }

        /**
         * AppRingtone.isAlarmMeUri, resolveUri and getTitle all depend on this exact format
         * parsing back through fromFormattedString.
         */
        public String toFormattedString() {
            return "AMRFI!___!" + name() + "!___!" + "AMRFI";
        }


        public AppRingtone toRingtoneSource() {
            return new AppRingtone(toFormattedString());
        }

        /**
         * Builds the android resource uri of the raw ringtone.
         *
         * @return Uri for the given resource id
         */
        public Uri getResourceUri(final Context context) throws FileNotFoundException {
            String entryName;
            try {
                entryName = context.getResources().getResourceEntryName(resId);
            } catch (final Resources.NotFoundException e) {
                // A missing raw resource surfaces as FileNotFoundException; AppRingtone.resolveUri
                // catches it and falls back to the stored string.
                throw new FileNotFoundException("Internal raw resource not found!");
            }
            final String uriString = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                    + '/' + "raw" + '/' + entryName;
            log.logCrash("UriString: " + uriString);
            return Uri.parse(uriString);
        }
    }
}
