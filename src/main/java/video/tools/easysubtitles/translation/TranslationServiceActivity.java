/*
 * Lets the user pick a subtitle file, see what translating it costs in credits, have the
 * translation server translate it, and saves the result next to the source file. Picking a file
 * loads it through subtitleLoader, whose callback posts its text to cost_evaluation; Start posts
 * the text and both languages, gets a translation id, polls its status every five seconds and
 * downloads the result on success. Credit counts arrive from CreditBilling's subject and the
 * language list from the server, and after each such change updateButtons re-checks file, cost,
 * credits and languages to decide whether Start is enabled.
 */
package video.tools.easysubtitles.translation;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.dialogs.OpenDialog;
import video.tools.easysubtitles.helper.ApiConfig;
import video.tools.easysubtitles.helper.JsonRequester;
import video.tools.easysubtitles.helper.SdCardErrorHandler;
import video.tools.easysubtitles.helper.SubtitleLoader;
import video.tools.easysubtitles.model.MediaScanner;

public class TranslationServiceActivity extends com.appkit.core.activity.BaseActivity {
    private static final String TAG = "ES_TRANSLATIONS_A";

    private CreditBilling creditBilling;
    private String subtitlePath;
    private String translationId;
    /**
     * Credits the server charges for the loaded file; 0 means no cost is known, which
     * updateButtons reports as an empty subtitle.
     */
    private int creditCost = 0;
    /**
     * Latest count from the credits subject, compared with creditCost to decide whether Start is
     * allowed.
     */
    private int creditsAvailable = 0;
    private String originLanguage;
    private String targetLanguage;
    /**
     * Both lists are filled from the same server entries in the same order, so index i names the
     * same language in each and a spinner position indexes languageCodes.
     */
    private ArrayList<String> languageCodes;
    private ArrayList<String> languageNames;

    /**
     * Feeds the Translating status in updateButtons; resetTranslation sets it back to 0.
     */
    private int progress;
    /**
     * A finished load starts the cost request for that file; a cancelled load shows an error and
     * the New Translation button.
     */
    private SubtitleLoader subtitleLoader = new SubtitleLoader(getActivity(), new SubtitleLoader.Callback() {
        @Override
        public void onLoaded() {
            fetchCreditCost();
        }

        @Override
        public void onCancelled() {
            showError("Error Loading Subtitle");
        }
    });

    private io.reactivex.observers.DisposableObserver<Integer> creditsListener = new io.reactivex.observers.DisposableObserver<Integer>() {
        @Override
        public void onNext(Integer creditCount) {
            Log.d(TAG, "Credits: " + creditCount);
            creditsAvailable = creditCount;

            // The count may come from a network callback, so the label and buttons are updated on
            // the UI thread.
            TranslationServiceActivity.this.getActivity().runOnUiThread(() -> updateCreditsText(creditCount));
        }

        @Override
        public void onComplete() {
        }

        // A billing setup error ends here unseen, leaving creditsAvailable at 0 or at the restored
        // value.
        @Override
        public void onError(Throwable t) {
        }
        
        private void updateCreditsText(Integer creditCount) {
            TextView tUserCredits = (TextView) findViewById(R.id.tTranslationUserCredits);
            tUserCredits.setText(String.valueOf(creditCount));
            updateButtons();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_translationservice;
    }

    /**
     * Keys have to match those read back in onCreateContent; progress and the chosen languages are
     * not saved and start over after recreation.
     */
    @Override
    protected void saveState(com.appkit.core.activity.SavedState outState) {
        outState.put("SAVE_SUBTITLE_PATH", subtitlePath);
        outState.put("SAVE_TRANSLATION_ID", translationId);
        outState.put("SAVE_CREDIT_AVAILABLE", creditsAvailable);
        outState.put("SAVE_CREDIT_COST", creditCost);
    }

    private void onSelectFileClick(View v) {
        openFilePicker();
    }

    @Override
    protected void onCreateContent() {
        findViewById(R.id.bSelectFile).setOnClickListener(v -> onSelectFileClick(v));

        findViewById(R.id.bNewTranslation).setOnClickListener(v -> resetTranslation (v));

        findViewById(R.id.bStart).setOnClickListener(v -> onStartClick(v));

        creditBilling = new CreditBilling(this);
        creditBilling.initBilling();
        // Subscribing right after initBilling is enough: the BehaviorSubject hands on the latest
        // count whenever it arrives, even while setup is still running.
        creditBilling.getCreditsPromise().subscribe(creditsListener);

        findViewById(R.id.bBuyTranslationCredits).setOnClickListener(v -> onBuyCreditsClick(v));

        // Restored values replace the defaults before updateButtons runs at the end, so a
        // recreated screen shows the same file and cost state.
        if (getSavedState().get("SAVE_SUBTITLE_PATH") != null) {
            subtitlePath = (String) getSavedState().get("SAVE_SUBTITLE_PATH").getValue();
        }

        if (getSavedState().get("SAVE_CREDIT_COST") != null) {
            creditCost = (int) getSavedState().get("SAVE_CREDIT_COST").getValue();
        }

        if (getSavedState().get("SAVE_CREDIT_AVAILABLE") != null) {
            creditsAvailable = (int) getSavedState().get("SAVE_CREDIT_AVAILABLE").getValue();
        }

        if (getSavedState().get("SAVE_TRANSLATION_ID") != null) {
            translationId = (String) getSavedState().get("SAVE_TRANSLATION_ID").getValue();
        }

        // Asynchronous; spinners and language codes stay empty until the response arrives, and
        // updateButtons runs again then.
        loadLanguages();

        updateButtons();
    }


    /**
     * Clears file, cost and progress so updateButtons falls back to the Select subtitle state;
     * translationId and the chosen languages are kept.
     */
    private void resetTranslation(View v) {
        subtitlePath = null;
        creditCost = 0;
        progress = 0;
        findViewById(R.id.bNewTranslation).setVisibility(View.GONE);
        findViewById(R.id.bStart).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tTranslationSubtitleCreditCost)).setText(String.valueOf(creditCost));
        ((TextView)findViewById(R.id.tTranslationSubtitleFileName)).setText(subtitlePath);
        updateButtons();
    }

    private void onStartClick(View v) {
        startTranslation();
    }

    private void onBuyCreditsClick(View v) {
        creditBilling.launchPurchase();
    }

    /**
     * Offers New Translation as the way out; any later updateButtons call, such as a new credit
     * count or spinner change, hides that button again because it always sets it to GONE.
     */
    private void showError(String error) {
        showStatus(error);
        getActivity().runOnUiThread(() -> showNewTranslationButton());
    }

    private void showNewTranslationButton() {
        findViewById(R.id.bNewTranslation).setVisibility(View.VISIBLE);
        findViewById(R.id.bStart).setVisibility(View.GONE);
    }

   private void openFilePicker() {
        OpenDialog openDialog = new OpenDialog(getActivity(), new OpenDialog.OpenListener() {
            @Override
            public void onFileSelected(String filePath) {
                subtitlePath = filePath;
                // Zeroed until the new file's cost arrives, so the previous file's cost is never
                // applied to this one.
                creditCost = 0;
                getActivity().runOnUiThread(() -> updateLabels());
                // Loading ends in the loader's onLoaded, which requests the cost for this file.
                subtitleLoader.openFile(subtitlePath);
            }

            @Override
            public void onCancelled() {

            }

            private void updateLabels() {
                ((TextView)findViewById(R.id.tTranslationSubtitleCreditCost)).setText(String.valueOf(creditCost));
                ((TextView)findViewById(R.id.tTranslationSubtitleFileName)).setText(subtitlePath);

            }
        });

       openDialog.show();
   }

    private void loadLanguages() {
        JsonRequester r = new JsonRequester(this.getApplicationContext());

        r.getJson(ApiConfig.getServerUrl() + "/translations/v1/languages").subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject obj) {
                Log.d(TAG, "Languages List Retrieved");
                JSONArray jsonLanguages;
                try {
                    // Expected shape: languages is an array of objects, each with a language code
                    // and a display name.
                    jsonLanguages = obj.getJSONArray("languages");
                    languageCodes = new ArrayList<>();
                    languageNames = new ArrayList<>();

                    for (int i = 0; i < jsonLanguages.length(); i++) {
                        languageCodes.add(((JSONObject)jsonLanguages.get(i)).getString("language"));
                        languageNames.add(((JSONObject)jsonLanguages.get(i)).getString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("Error getting language list");
                    return;
                }

                Spinner spinnerOrigin = (Spinner) findViewById(R.id.language_origin);
                Spinner spinnerTarget = (Spinner) findViewById(R.id.language_target);
                // One adapter serves both spinners, so position p means languageCodes.get(p) in
                // either of them.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        TranslationServiceActivity.this.getActivity(),
                        android.R.layout.simple_spinner_item,
                        languageNames
                );
                spinnerOrigin.setAdapter(adapter);
                spinnerTarget.setAdapter(adapter);

                spinnerOrigin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the code, not the shown name; position 2 picks the third code the
                        // server listed.
                        originLanguage = languageCodes.get(position);
                        updateButtons();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        updateButtons();
                    }
                });

                spinnerTarget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        targetLanguage = languageCodes.get(position);
                        updateButtons();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        updateButtons();
                    }
                });

                // Before any selection both languages are null, Objects.equals(null, null) is
                // true, and updateButtons keeps Start disabled at Select languages once the
                // earlier checks pass.
                updateButtons();
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "onError()", error);
                showError("Error getting language list");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void fetchCreditCost() {
        JSONObject postInfo = new JSONObject();
        JsonRequester r = new JsonRequester(this.getApplicationContext());

        try {
            // The server works on the subtitle's text form, sent Base64-encoded from its bytes in
            // the platform default charset.
            postInfo.put("subtitle_file", Base64.encodeToString(subtitleLoader.getSubtitle().toText().getBytes(), Base64.DEFAULT));
        } catch (JSONException e) { }

        r.postJson(ApiConfig.getServerUrl() + "/translations/v1/cost_evaluation", postInfo).subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject obj) {
                Log.d(TAG, obj.toString());
                try {
                    // If credit_cost is missing, creditCost stays 0 and updateButtons reports the
                    // subtitle as empty.
                    creditCost = obj.getInt("credit_cost");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TranslationServiceActivity.this.getActivity().runOnUiThread(() -> refreshCostDisplay());
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "onError()", error);
                showError("Error getting translation cost");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Controls are disabled before the request so a second translation cannot be started or its
     * inputs changed; they stay disabled until updateButtons runs again.
     */
    private void startTranslation() {
        findViewById(R.id.bStart).setEnabled(false);
        findViewById(R.id.bBuyTranslationCredits).setEnabled(false);
        findViewById(R.id.bSelectFile).setEnabled(false);
        findViewById(R.id.language_origin).setEnabled(false);
        findViewById(R.id.language_target).setEnabled(false);

        JSONObject postInfo = new JSONObject();
        JsonRequester r = new JsonRequester(this.getApplicationContext());

        try {
            postInfo.put("subtitle_file", Base64.encodeToString(subtitleLoader.getSubtitle().toText().getBytes(), Base64.DEFAULT));
            postInfo.put("language_origin", originLanguage);
            postInfo.put("language_target", targetLanguage);
            // Null if no purchase has been registered on this device yet.
            postInfo.put("user_id", UserIdStore.getUserId(this));
        } catch (JSONException e) { }

        r.postJson(ApiConfig.getServerUrl() + "/translations/v1", postInfo).subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject obj) {
                Log.d(TAG, obj.toString());
                try {
                    translationId = obj.getString("translation_id");
                    // pollStatus and downloadSubtitle build their URLs from the stored
                    // translationId.
                    pollStatus();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("Error starting translation");
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "onError()", error);
                showError("Error communicating to server");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void pollStatus() {
        JsonRequester r = new JsonRequester(this.getApplicationContext());

        r.getJson(ApiConfig.getServerUrl() + "/translations/v1/" + translationId + "/status").subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject obj) {
                Log.d(TAG, obj.toString());
                String status;
                try {
                    status = obj.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("Error during translation");
                    return;
                }

                // Only the exact values failed and succeeded end the loop; any other status
                // schedules one more check 5000 ms later.
                switch (status) {
                    case "failed":
                        showError("Error translating subtitle");
                        break;
                    case "succeeded":
                        downloadSubtitle();
                        break;
                    default:
                        // One timer a poll, ended by its own task so that its thread ends too.
                        final Timer poll = new Timer();
                        poll.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                poll.cancel();
                                pollStatus();
                            }
                        }, 5000);
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "onError()", error);
                showError("Error communicating to server");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Fetches the finished file as Base64 in the subtitle field, decodes it as UTF-8 and writes it
     * beside the source file.
     */
    private void downloadSubtitle() {
        JsonRequester r = new JsonRequester(this.getApplicationContext());
        r.getJson(ApiConfig.getServerUrl() + "/translations/v1/" + translationId + "/download").subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject obj) {
                Log.d(TAG, obj.toString());
                String subtitleContent = "";
                try {
                    subtitleContent = new String(
                            Base64.decode(obj.getString("subtitle"), Base64.DEFAULT),
                            "UTF-8"
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError("Error downloading subtitle");
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showError("Error downloading subtitle");
                }

                // Drops the last extension and appends the target code; /sdcard/movie.srt with
                // target de gives /sdcard/movie_de.srt.
                String outputPath = subtitlePath.replaceFirst("[.][^.]+$", "") + "_"
                    + targetLanguage + ".srt";

                SdCardErrorHandler sfd = new SdCardErrorHandler(TranslationServiceActivity.this.getActivity(), outputPath);
                // An existing file of that name is deleted first, so repeating a translation
                // replaces it.
                if (sfd.exists()) {
                    sfd.delete();
                }
                sfd.write(subtitleContent);
                MediaScanner.scanFile(TranslationServiceActivity.this.getActivity(), outputPath);

                showStatus("Subtitle translated");
                // Swaps Start for New Translation; the success status stays until the next
                // updateButtons call.
                runOnUiThread(() -> showTranslationDone());
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "onError()", error);
                showError("Error communicating to server");
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void showTranslationDone() {
        findViewById(R.id.bStart).setVisibility(View.GONE);
        findViewById(R.id.bNewTranslation).setVisibility(View.VISIBLE);
    }

    /**
     * Resets every control to its default, then shows the first unmet condition in order: file,
     * progress, cost, credits, languages. With a file loaded, cost 12 and 10 credits it stops at
     * Not enough credits and Start stays disabled; only when every check passes is Start enabled.
     * It touches views directly, so it belongs on the UI thread.
     */
    private void updateButtons() {
        findViewById(R.id.bStart).setEnabled(false);
        findViewById(R.id.bNewTranslation).setVisibility(View.GONE);
        findViewById(R.id.bBuyTranslationCredits).setEnabled(true);
        findViewById(R.id.bSelectFile).setEnabled(true);
        findViewById(R.id.language_origin).setEnabled(true);
        findViewById(R.id.language_target).setEnabled(true);

        if (subtitlePath == null || subtitlePath.equals("")) {
            showStatus("Select subtitle");
        } else if (progress > 0) {
            showStatus("Translating (" + String.valueOf(progress) + "%)");
        } else if (creditCost == 0) {
            showStatus("Subtitle Empty. Select other file");
        } else if (creditCost > creditsAvailable) {
            showStatus("Not enough credits");
        } else if (java.util.Objects.equals(originLanguage, targetLanguage)) {
            showStatus("Select languages");
        } else {
            showStatus("Start translation");
            findViewById(R.id.bStart).setEnabled(true);
            findViewById(R.id.bBuyTranslationCredits).setEnabled(true);
        }
    }

    /**
     * Posted so network callbacks on any thread can call it.
     */
    private void showStatus(String text) {
        getActivity().runOnUiThread(() -> setInstructionText(text));
    }

    private void setInstructionText(String text) {
        ((TextView) findViewById(R.id.tTranslationInstructions)).setText(text);
    }

    private void refreshCostDisplay() {
        ((TextView)findViewById(R.id.tTranslationSubtitleCreditCost)).setText(String.valueOf(creditCost));
        updateButtons();
    }

    /**
     * Purchase results come back here; the billing helper takes those with its request code and
     * the rest go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        try {
            // An IllegalStateException from the helper is logged and that result is not passed on.
            if (creditBilling != null && creditBilling.getBillingClient() != null
                    && !creditBilling.getBillingClient().handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "IAP Object Failure");
        }
    }
}
