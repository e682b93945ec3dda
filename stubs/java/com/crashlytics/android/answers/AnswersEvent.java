/* Stand-in for Answers (not served): an event name with its attributes. */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent{
    public final String name;
    public final Map<String,String> attributes=new LinkedHashMap<>();

    AnswersEvent(String name){
        this.name=name;
    }

    @Override
    public String toString(){
        return name+attributes;
    }
}
