/*
 * Searches scenarios off the main thread, logs the query as an analytics event, and then puts the
 * found list into the activity and refreshes the list.
 */
package com.belberex.faceinhole.common.gifs;

import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.belberex.faceinhole.common.gifs.core.ScenariosManager;
import com.belberex.faceinhole.common.gifs.model.Scenario;

import java.util.ArrayList;

class SearchTask extends AsyncTask<String, Void, Boolean> {

    final MainActivity activity;

    SearchTask(MainActivity activity) {
        this.activity = activity;
    }

    private ArrayList<Scenario> results;

    /**
     * params[0] is the query, and the method always returns true. No results log a not-found event
     * with the query; otherwise a search is logged only for 3 or more characters, so "ab" is
     * skipped and "abc" logged.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        results = ScenariosManager.sharedInstance().searchScenarios(params[0]);

        if (results.size() == 0)
            Answers.getInstance().logCustom(new CustomEvent("SearchNotFound").putCustomAttribute("SearchString", params[0]));
        else if (params[0] != null && !params[0].equals("") && params[0].length() >= 3)
            Answers.getInstance().logSearch(new SearchEvent().putQuery(params[0]));

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        applyResults(result);
    }

    /**
     * result is not read, and nothing is applied once the activity is finishing.
     */
    protected void applyResults(Boolean result){
        if (!activity.isFinishing()) {
            activity.scenarios = results;
            activity.scenarioAdapter.notifyDataSetChanged();
            activity.recyclerView.requestLayout();
        }
    }

}
