/*
 * A panel that adds a subtitle line in one of two modes, tracked by timedLine. The timed mode
 * builds a dialogue line from eight hour, minute, second and millisecond fields plus an optional
 * style. When the format supports styles, a premium-gated mode instead takes a raw style
 * definition as text. showTimedEditor prefills a two-second span starting at the player's current
 * time. saveLine turns the fields into "h:m:s,ms" strings and runs AddLineAction or
 * AddTextLineAction on the editor.
 */
package video.tools.easysubtitles.fragments;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.actions.AddLineAction;
import video.tools.easysubtitles.actions.AddTextLineAction;
import video.tools.easysubtitles.model.SubtitleEntry;

public class AddLineFragment extends EditFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editmodifyline;
    }

    @Override
    protected void populateViews() {
        // editor stays null when withEditor was not called before the view was created.
        if (editor == null) return;
        // The panel opens in timed mode.
        showTimedEditor();
        ((Button) getView().findViewById(R.id.bSubEditApply)).setText(getActivity().getString(R.string.Add));
        View.OnClickListener onCommit = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLine();
            }
        };
        getView().findViewById(R.id.bSubEditApply).setOnClickListener(onCommit);
        // The line-type choice exists only for formats with styles; otherwise it and the style
        // spinner are hidden.
        if (subtitles.supportsStyles()) {
            ((RadioGroup) getView().findViewById(R.id.LineTypeRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.LineTypeDialog) {
                        showTimedEditor();
                    } else if (checkedId == R.id.LineTypeStyle) {
                        // If the premium check fails, checking the dialog radio fires this
                        // listener again, which runs showTimedEditor and sets timedLine back to
                        // true.
                        timedLine = false;
                        if (editor.getActivityGuard().requirePremium(getActivity())) {
                            // apply rough reasonable defaults
                            timedLine = false;
                            getView().findViewById(R.id.SubItemTextFormat).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.SubItemTextFormat)).setText("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n");
                            // A style line has no timing and no style of its own, so those inputs
                            // are hidden.
                            getView().findViewById(R.id.subTime).setVisibility(View.GONE);
                            getView().findViewById(R.id.spSubItemStyle).setVisibility(View.GONE);
                            ((EditText) getView().findViewById(R.id.etSubItemText))
                                    .setText("Default,Cambria,48,&H00FDFFF6,&H000000FF,&H00444D00,&H96313800,-1,0,0,0,100,100,0,0,1,3,3,2,100,100,60,204");
                        } else {
                            ((RadioButton) getView().findViewById(R.id.LineTypeDialog)).setChecked(true);
                        }
                    }
                }
            });
        } else {
            getView().findViewById(R.id.LineTypeRadioGroup).setVisibility(View.GONE);
            getView().findViewById(R.id.spSubItemStyle).setVisibility(View.GONE);
        }
    }

    private void saveLine() {
        String text = ((EditText) getView().findViewById(R.id.etSubItemText)).getText().toString();
        if (timedLine) {
            // The fields are joined as typed, with no padding or range check here: "00", "01",
            // "05" and "250" give "00:01:05,250".
            String s = ((EditText) getView().findViewById(R.id.etSubItem_sh)).getText().toString()
                    + ":" + ((EditText) getView().findViewById(R.id.etSubItem_smin)).getText().toString()
                    + ":" + ((EditText) getView().findViewById(R.id.etSubItem_ssec)).getText().toString()
                    + "," + ((EditText) getView().findViewById(R.id.etSubItem_sms)).getText().toString();
            String e = ((EditText) getView().findViewById(R.id.etSubItem_eh)).getText().toString()
                    + ":" + ((EditText) getView().findViewById(R.id.etSubItem_emin)).getText().toString()
                    + ":" + ((EditText) getView().findViewById(R.id.etSubItem_esec)).getText().toString()
                    + "," + ((EditText) getView().findViewById(R.id.etSubItem_ems)).getText().toString();
            String st = null;
            // The spinner was filled from this same getStyles list in showTimedEditor, so its
            // position indexes the matching style.
            if (editor.getSubtitleFile().supportsStyles()) {
                ArrayList<SubtitleEntry> styles = editor.getSubtitleFile().getStyles();
                int i = ((Spinner) getView().findViewById(R.id.spSubItemStyle)).getSelectedItemPosition();
                st = styles.get(i).getName();
            }
            // st stays null for formats without styles.
            new AddLineAction().setup(text, s, e, st).execute(editor);
        } else {
            new AddTextLineAction().setup(text).execute(editor);
        }
    }

    private boolean timedLine;

    private void showTimedEditor() {
        timedLine = true;
        getView().findViewById(R.id.SubItemTextFormat).setVisibility(View.GONE);
        getView().findViewById(R.id.subTime).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.spSubItemStyle).setVisibility(View.VISIBLE);
        // Without a player, the time fields keep whatever they already hold.
        if (editor != null && editor.getPlayer() != null) {
            long addTime = 2000;
            long cur = editor.getPlayer().getCurrentVideoTime();
            long end = cur + addTime;

            ((EditText) getView().findViewById(R.id.etSubItem_sh)).setText(padNumber((int) (cur / 3600000), 2));
            // Splits the start time in milliseconds: 3,725,250 gives 1 hour, then 125,250 leaves 2
            // minutes, then 5,250 leaves 5 seconds and 250 ms, shown as "01", "02", "05" and
            // "250".
            cur = cur - (cur / 3600000) * 3600000;
            ((EditText) getView().findViewById(R.id.etSubItem_smin)).setText(padNumber((int) (cur / 60000), 2));
            cur = cur - (cur / 60000) * 60000;
            ((EditText) getView().findViewById(R.id.etSubItem_ssec)).setText(padNumber((int) (cur / 1000), 2));
            ((EditText) getView().findViewById(R.id.etSubItem_sms)).setText(padNumber((int) (cur - (cur / 1000) * 1000), 3));

            ((EditText) getView().findViewById(R.id.etSubItem_eh)).setText(padNumber((int) (end / 3600000), 2));
            // The end time is split the same way, so the example above ends at 01:02:07,250.
            end = end - (end / 3600000) * 3600000;
            ((EditText) getView().findViewById(R.id.etSubItem_emin)).setText(padNumber((int) (end / 60000), 2));
            end = end - (end / 60000) * 60000;
            ((EditText) getView().findViewById(R.id.etSubItem_esec)).setText(padNumber((int) (end / 1000), 2));
            ((EditText) getView().findViewById(R.id.etSubItem_ems)).setText(padNumber((int) (end - (end / 1000) * 1000), 3));
        }
        // Non-premium users get a disabled spinner, so its initially selected style is the one
        // used.
        if (editor.getSubtitleFile().supportsStyles()) {

            Spinner spinner = ((Spinner) getView().findViewById(R.id.spSubItemStyle));
            ArrayList<SubtitleEntry> styles = editor.getSubtitleFile().getStyles();
            List<String> styleNames = new ArrayList<>();
            for (int i = 0; i < styles.size(); i++)
                styleNames.add(styles.get(i).getName());

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, styleNames);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            if (!editor.getActivityGuard().isPremium())
                spinner.setEnabled(false);
        }
        ((EditText) getView().findViewById(R.id.etSubItemText)).setText("");
    }

    /**
     * Left-pads with zeros up to the given number of digits: (7, 3) gives "007", while a longer
     * value such as (123, 2) is returned unchanged.
     */
    private static String padNumber(int i, int digits) {
        String s = String.valueOf(i);
        for (int k = s.length(); k < digits; k++)
            s = "0" + s;
        return s;
    }
}
