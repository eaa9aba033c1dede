/*
 * Runs the voice search screen: VoiceRecorder reports levels and the captured WAV back to this
 * activity, GroqStt.transcribe turns the audio into text on the single worker thread, and
 * VoiceSearchQuery cleans that text before runSearch queries the addon repository. The search runs
 * the original query and, when it differs, its translation in parallel, then merges, dedupes and
 * ranks the results before the grid is shown. An intent may carry ready-made query text, which
 * skips recording, and a key that is saved to preferences first. The busy flag gates new
 * recordings, destroyed drops late callbacks, and probeMode disables the whole flow. Every view
 * change happens on the main looper through the main handler.
 */
package com.priviria.streamtv.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.addons.AddonRepository;
import com.priviria.streamtv.addons.AddonResult;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.ui.CatalogItemAdapter;
import com.priviria.streamtv.ui.ResponsiveGrid;
import com.priviria.streamtv.ui.VodDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Tela da pesquisa por voz.
 * <p>
 * Mostra um cartao de status e, quando ha resultados, a grade de posters.
 * <p>
 * Fluxo: abre -> grava enquanto a pessoa fala -> Groq transcreve -> o provedor
 * da app pesquisa -> os cards aparecem.
 * <p>
 * O cartao de status e focavel e clicavel: se a escuta terminar sem nada
 * (microfone mudo, falha, ninguem falou), o foco cai nele e um toque
 * reinicia a gravacao.
 */
public class VoiceSearchActivity extends Activity implements VoiceRecorder.Listener {

    private static final String TAG = "VoiceSearch";
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    private static final int REQ_PERMISSION = 41;

    /** Intent extra com a consulta ja em texto; pula a gravacao. */
    public static final String EXTRA_QUERY = "query";
    /** Intent extra com a chave da Groq; fica gravada nas preferencias. */
    public static final String EXTRA_GROQ_KEY = "groq_key";

    /**
     * Preferences file where handleIntent saves the key under PREF_GROQ_KEY and apiKey reads it
     * back.
     */
    private static final String PREFS = "voice_search";
    private static final String PREF_GROQ_KEY = "groq_key";

    /**
     * Recorder callbacks and worker tasks arrive off the main thread, so they post their view
     * changes through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With one thread, a search queued by a transcription task starts only after that task
     * returns; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private TextView statusView;
    private TextView detailView;
    private TextView resultsLabel;
    private TextView closeView;
    private View levelFill;
    private View statusPanel;
    private RecyclerView resultsView;
    /**
     * Full width in pixels of the meter track; it stays 0 until the parent has been laid out, and
     * setMeter retries the measurement.
     */
    private int meterWidthPx;

    private CatalogItemAdapter adapter;
    private AddonRepository repository;
    private VoiceRecorder recorder;

    /**
     * True from startListening or runSearch until a result or message is shown; it blocks a second
     * recording from the status card click or the delayed start, and onPause clears it.
     */
    private boolean busy;
    /**
     * Set first thing in onDestroy; callbacks and worker tasks check it so they stop before
     * touching views.
     */
    private boolean destroyed;
    /**
     * Set only by the mic_probe extra; handleIntent then does nothing.
     */
    private boolean probeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_search);

        statusView = findViewById(R.id.text_voice_status);
        detailView = findViewById(R.id.text_voice_detail);
        resultsLabel = findViewById(R.id.text_voice_results_label);
        closeView = findViewById(R.id.text_voice_close);
        levelFill = findViewById(R.id.view_voice_level);
        statusPanel = findViewById(R.id.layout_voice_status);
        resultsView = findViewById(R.id.recycler_voice_results);

        // Used from the per-search thread pool in runSearch, not from the main thread.
        repository = new AddonRepository(this);
        adapter = new CatalogItemAdapter(new CatalogItemAdapter.OnCatalogItemClickListener() {
            @Override
            public void onCatalogItemClick(Models.CatalogItem item) {
                openDetails(item);
            }
        });
        // The grid starts with six columns before ResponsiveGrid.applyAfterLayout is applied.
        resultsView.setLayoutManager(new GridLayoutManager(this, 6));
        ResponsiveGrid.applyAfterLayout(resultsView);
        resultsView.setAdapter(adapter);

        // Probe mode runs the static VoiceRecorder probes on their own thread and returns before
        // the click listeners, the meter setup and handleIntent, so this screen neither records
        // nor searches.
        if (getIntent() != null && getIntent().getBooleanExtra("mic_probe", false)) {
            probeMode = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VoiceRecorder.probe();
                    VoiceRecorder.probeBuffers();
                    Log.i(TAG, "probe concluido");
                }
            }, "mic-probe").start();
            return;
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // O cartao de status reinicia a escuta quando nada esta em andamento.
        findViewById(R.id.layout_voice_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    startListening();
                }
            }
        });

        // A largura do medidor depende do tamanho do cartao, que so e conhecido
        // depois do primeiro layout.
        levelFill.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the first layout pass, when the parent has a width; setting the width
                // to 0 starts the meter empty.
                ViewGroup.LayoutParams lp = levelFill.getLayoutParams();
                meterWidthPx = ((View) levelFill.getParent()).getWidth();
                lp.width = 0;
                levelFill.setLayoutParams(lp);
            }
        });

        // onNewIntent repeats this for an instance that is already running.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent just delivered.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (probeMode) {
            return;
        }
        // With no intent there are no extras, so the normal recording flow starts.
        if (intent == null) {
            begin();
            return;
        }
        String keyFromIntent = intent.getStringExtra(EXTRA_GROQ_KEY);
        // The key is trimmed and stored before the query is read, so one intent can both set the
        // key and run a search.
        if (!TextUtils.isEmpty(keyFromIntent)) {
            prefs().edit().putString(PREF_GROQ_KEY, keyFromIntent.trim()).apply();
            Log.i(TAG, "chave da Groq gravada no dispositivo");
        }

        String query = intent.getStringExtra(EXTRA_QUERY);
        // Text from the intent skips recording; if cleaning leaves it empty, runSearch shows the
        // nothing-heard message.
        if (!TextUtils.isEmpty(query)) {
            runSearch(VoiceSearchQuery.clean(query.trim()));
        } else {
            begin();
        }
    }

    /**
     * Pede a permissao do microfone, confere a chave e comeca a ouvir.
     */
    private void begin() {
        // After the permission dialog, onRequestPermissionsResult calls begin again on a grant, so
        // both checks run a second time.
        if (!VoiceRecorder.hasPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PERMISSION);
            return;
        }
        // Without a stored key nothing is recorded; the message leaves focus on the status card.
        if (TextUtils.isEmpty(apiKey())) {
            showMessage(getString(R.string.voice_no_key_title), getString(R.string.voice_no_key_detail));
            return;
        }
        // Comeca a ouvir depois de um pequeno atraso.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay leaves time for the activity to be destroyed or for a click to start a
                // recording, so both flags are checked again here.
                if (!destroyed && !busy) startListening();
            }
        }, AUTO_START_DELAY_MS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSION) {
            return;
        }
        // An empty result array, which happens when the request is interrupted, is treated as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            begin();
        } else {
            showMessage(getString(R.string.voice_mic_denied), getString(R.string.voice_mic_denied_detail));
        }
    }

    /**
     * Atraso entre a tela aparecer e comecar a gravar.
     */
    private static final long AUTO_START_DELAY_MS = 350;

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private String apiKey() {
        // Returns the stored key, or an empty string when none has been saved.
        String fromPrefs = prefs().getString(PREF_GROQ_KEY, "");
        if (!TextUtils.isEmpty(fromPrefs)) {
            return fromPrefs;
        }
        return "";
    }

    private void startListening() {
        // Guards direct calls; the status card listener and the delayed start also check busy
        // before calling.
        if (busy) {
            return;
        }
        busy = true;
        // Clears the previous results so the grid and its label do not linger while a new
        // recording runs.
        adapter.setItems(null);
        resultsView.setVisibility(View.GONE);
        resultsLabel.setVisibility(View.GONE);
        setStatus(getString(R.string.voice_listening), getString(R.string.voice_hint));
        setMeter(0f);

        // A new recorder is created for each attempt, and this activity receives its level,
        // capture and failure callbacks.
        recorder = new VoiceRecorder(this);
        recorder.start(this);
    }

    @Override
    public void onLevel(int peak, int elapsedMs) {
        if (destroyed) {
            return;
        }
        // Maps the peak to the meter fraction: a peak of 4500 gives 0.5, and 9000 or more fills
        // the meter.
        final float ratio = Math.min(1f, peak / 9000f);
        main.post(new Runnable() {
            @Override
            public void run() {
                setMeter(ratio);
            }
        });
    }

    private void setMeter(float ratio) {
        // If the first-layout runnable has not measured yet, the parent width is read again; while
        // it is still 0 the update is skipped.
        if (meterWidthPx <= 0) {
            View parent = (View) levelFill.getParent();
            meterWidthPx = parent.getWidth();
            if (meterWidthPx <= 0) {
                return;
            }
        }
        ViewGroup.LayoutParams lp = levelFill.getLayoutParams();
        // The ratio is clamped to 0..1 and scaled, so a 400 px track at ratio 0.5 gives 200 px;
        // layout params are reassigned only when the width changes.
        int width = Math.round(meterWidthPx * Math.max(0f, Math.min(1f, ratio)));
        if (width != lp.width) {
            lp.width = width;
            levelFill.setLayoutParams(lp);
        }
    }

    @Override
    public void onCaptured(byte[] wav, int durationMs) {
        if (destroyed) {
            return;
        }
        Log.i(TAG, "audio capturado: " + durationMs + " ms, " + wav.length + " bytes");
        // The file is written on the callback thread, before the transcription is queued.
        dumpForDiagnostics(wav);
        main.post(new Runnable() {
            @Override
            public void run() {
                setStatus(getString(R.string.voice_transcribing), getString(R.string.voice_hint_short));
                setMeter(0f);
            }
        });
        // transcribe only queues work on the worker, so this callback returns straight away.
        transcribe(wav);
    }

    @Override
    public void onFailed(String reason) {
        if (destroyed) {
            return;
        }
        Log.w(TAG, "captura falhou: " + reason);
        main.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the main thread together with the message, so a click on the status
                // card can then restart recording.
                busy = false;
                showMessage(getString(R.string.voice_nothing_heard), getString(R.string.voice_retry_hint));
            }
        });
    }

    private void dumpForDiagnostics(byte[] wav) {
        try {
            // No external cache directory means no file is written; any write error is only
            // logged, so the search goes on either way.
            File dir = getExternalCacheDir();
            if (dir == null) {
                return;
            }
            // The same name is used every time, so each capture overwrites the previous one.
            File out = new File(dir, "last-capture.wav");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(wav);
            }
            Log.i(TAG, "audio salvo em " + out.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "nao salvou o audio: " + e.getMessage());
        }
    }

    private void transcribe(final byte[] wav) {
        // The key is read on the calling thread before the task is queued.
        final String key = apiKey();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                GroqStt.Result result = GroqStt.transcribe(wav, null, key);
                // The transcription can take a while, so destroyed is checked again before
                // anything is posted.
                if (destroyed) {
                    return;
                }
                Log.i(TAG, result.isSuccess()
                        ? "transcricao: " + result.text
                        : "transcricao falhou: " + result.error);

                if (!result.isSuccess()) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            showMessage(getString(R.string.voice_stt_failed), result.error);
                        }
                    });
                    return;
                }

                // Called from the worker thread, so the search task runs on the same worker after
                // this task returns.
                runSearch(VoiceSearchQuery.clean(result.text));
            }
        });
    }

    private void runSearch(final String query) {
        // Empty text means nothing usable was said; busy is cleared so the status card can start a
        // new recording.
        if (TextUtils.isEmpty(query)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    showMessage(getString(R.string.voice_nothing_heard), getString(R.string.voice_hint));
                }
            });
            return;
        }

        busy = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                setStatus(getString(R.string.voice_searching), "“" + query + "”");
                setMeter(0f);
            }
        });

        worker.execute(new Runnable() {
            @Override
            public void run() {
                // An empty translation adds no second query; comparing the normalized forms keeps
                // a translation that differs only in case or accents from being searched twice.
                String english = GroqStt.translate(query, apiKey());

                // A busca roda em paralelo com a consulta original e, quando
                // ela difere, com a traducao para ingles.
                List<String> queries = new ArrayList<>();
                queries.add(query);
                if (!english.isEmpty()
                        && !VoiceSearchQuery.normalize(english).equals(VoiceSearchQuery.normalize(query))) {
                    queries.add(english);
                }

                List<Models.CatalogItem> all = new ArrayList<>();
                String failureReason = null;
                // One thread per query variant, so there are one or two threads.
                ExecutorService parallel = Executors.newFixedThreadPool(queries.size());
                List<Future<List<Models.CatalogItem>>> pending = new ArrayList<>();
                for (final String variant : queries) {
                    pending.add(parallel.submit(new Callable<List<Models.CatalogItem>>() {
                        @Override
                        public List<Models.CatalogItem> call() {
                            AddonResult<List<Models.CatalogItem>> res =
                                    repository.searchAll(variant, null);
                            // A failed search reports its error as the failure reason below.
                            if (res != null && res.isFailure() && res.getError() != null) {
                                throw new IllegalStateException(res.getError().getMessage());
                            }
                            // A search with no data adds nothing, and the loop below skips null
                            // parts.
                            return res != null && res.getData() != null ? res.getData() : null;
                        }
                    }));
                }
                // Futures are read in submission order, so the original query's items come first
                // in all and dedupe keeps their copies.
                for (Future<List<Models.CatalogItem>> future : pending) {
                    try {
                        List<Models.CatalogItem> part = future.get();
                        if (part != null) all.addAll(part);
                    } catch (Exception e) {
                        Log.w(TAG, "busca parcial falhou: " + e.getMessage());
                        // The ExecutionException wraps the exception thrown above, so its cause
                        // carries the search error; a later failure overwrites an earlier one, and
                        // any items already collected are kept.
                        failureReason = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                    }
                }
                // Every future has completed by now, so shutdown only lets the pool threads exit.
                parallel.shutdown();

                List<Models.CatalogItem> merged = dedupe(all);
                // rank drops items whose titles score zero and reports which query text scored
                // best.
                VoiceSearchQuery.Ranked ranked = VoiceSearchQuery.rank(queries, merged);
                List<Models.CatalogItem> items = ranked.items;
                final String matchedQuery = ranked.matchedQuery;

                // Checked before logging and posting so a search that ends after onDestroy leaves
                // the views alone.
                if (destroyed) {
                    return;
                }
                Log.i(TAG, "busca '" + query + "' (en: '" + english + "') -> "
                        + merged.size() + " brutos, " + items.size() + " relevantes");
                StringBuilder top = new StringBuilder();
                // Logs at most the first six names in ranked order.
                for (int i = 0; i < Math.min(6, items.size()); i++) {
                    top.append(" | ").append(items.get(i).getName());
                }
                if (top.length() > 0) Log.i(TAG, "top:" + top);
                // A copy of the mutable local, since the runnable can only capture effectively
                // final values.
                final String finalEmptyReason = failureReason;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        renderResults(query, items, matchedQuery, finalEmptyReason, english);
                    }
                });
            }
        });
    }

    /**
     * Remove itens repetidos pelo caminho do content ref, mantendo a primeira
     * ocorrencia de cada um.
     */
    private static List<Models.CatalogItem> dedupe(List<Models.CatalogItem> items) {
        // Null or empty input gives a new empty list rather than the argument itself.
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, Models.CatalogItem> kept = new LinkedHashMap<>();
        for (Models.CatalogItem item : items) {
            // Items without a content ref cannot be keyed, so they are dropped rather than kept.
            if (item == null || item.getContentRef() == null) {
                continue;
            }
            String key = item.getContentRef().toPath();
            // With items A(x), B(y) and C(x), where x and y are paths, the result is A and B, in
            // insertion order thanks to the LinkedHashMap.
            if (!kept.containsKey(key)) {
                kept.put(key, item);
            }
        }
        return new ArrayList<>(kept.values());
    }

    /**
     * Mostra a grade de resultados, ou a mensagem de nada encontrado.
     */
    private void renderResults(String query, List<Models.CatalogItem> items, String matchedQuery,
                               String failureReason, String english) {
        if (items.isEmpty()) {
            // With query "matriz", translation "matrix" and a failure reason, the detail reads the
            // quoted query, a slash, the translation, then the reason on a new line.
            StringBuilder detail = new StringBuilder("“").append(query).append("”");
            if (!TextUtils.isEmpty(english)) {
                detail.append(" / ").append(english);
            }
            if (!TextUtils.isEmpty(failureReason)) {
                detail.append("\n").append(failureReason);
            }
            showMessage(getString(R.string.voice_no_results), detail.toString());
            return;
        }

        StringBuilder title = new StringBuilder("“").append(query).append("”");
        // The matched query is appended only when a translation exists and the best score came
        // from a query text that differs from the original, ignoring case.
        if (!TextUtils.isEmpty(english) && !TextUtils.isEmpty(matchedQuery)
                && !matchedQuery.equalsIgnoreCase(query)) {
            title.append(" · ").append(matchedQuery);
        }
        setStatus(getString(R.string.voice_results_title), title.toString());
        setMeter(0f);

        // The count serves both as the plural quantity and as the format argument.
        resultsLabel.setText(getResources().getQuantityString(
                R.plurals.voice_results_count, items.size(), items.size()));
        resultsLabel.setVisibility(View.VISIBLE);

        adapter.setItems(items);
        resultsView.setVisibility(View.VISIBLE);

        // Foco inicial na grade, nao no cartao de status.
        resultsView.scrollToPosition(0);
        // Posted so the adapter's new children exist before focus is requested.
        resultsView.post(new Runnable() {
            @Override
            public void run() {
                if (resultsView.getChildCount() > 0) {
                    resultsView.getChildAt(0).requestFocus();
                }
            }
        });
    }

    private void openDetails(Models.CatalogItem item) {
        // Without a content ref there is nothing to pass to the details screen.
        if (item == null || item.getContentRef() == null) {
            return;
        }
        Intent intent = new Intent(this, VodDetailsActivity.class);
        // The ref is sent both as JSON text and as an object extra; if JSON conversion fails, only
        // the object extra is sent.
        try {
            intent.putExtra("extra_content_ref_json",
                    item.getContentRef().toJson().toString());
        } catch (JSONException ignored) {
        }
        intent.putExtra("extra_content_ref", item.getContentRef());
        // Segue para a ficha; ao voltar, a busca continua aberta logo atras.
        startActivity(intent);
    }

    /**
     * Always posts, even on the main thread, so the text changes after the current runnable
     * finishes.
     */
    private void setStatus(final String status, final String detail) {
        main.post(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status);
                detailView.setText(detail);
            }
        });
    }

    /**
     * Changes views directly, so it must run on the main thread; callers off that thread post to
     * main first.
     */
    private void showMessage(String status, String detail) {
        statusView.setText(status);
        detailView.setText(detail);
        resultsView.setVisibility(View.GONE);
        resultsLabel.setVisibility(View.GONE);
        // Sem resultados, o cartao de status e o botao de retentar: e para ele
        // que cai o foco, para o OK do controle recomecar a gravacao.
        if (statusPanel != null) {
            statusPanel.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the recorder and clearing busy lets the screen start recording again when it
        // returns; transcription or search work already on the worker is not cancelled.
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
        busy = false;
    }

    @Override
    protected void onDestroy() {
        // Set before the recorder is cancelled, so any callback that arrives afterward is dropped.
        destroyed = true;
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
        // shutdownNow interrupts the running task and drops any tasks that are queued.
        worker.shutdownNow();
        super.onDestroy();
    }
}
