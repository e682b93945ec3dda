/* Stand-in for Answers analytics (not served): keeps the events logged and writes them to the log. */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit{
    private static final Answers instance=new Answers();
    public final List<AnswersEvent> events=new ArrayList<>();

    public static Answers getInstance(){
        return instance;
    }

    public synchronized void logCustom(CustomEvent event){
        log(event);
    }

    public synchronized void logSearch(SearchEvent event){
        log(event);
    }

    private void log(AnswersEvent event){
        events.add(event);
        Log.i("Answers",event.toString());
    }
}
