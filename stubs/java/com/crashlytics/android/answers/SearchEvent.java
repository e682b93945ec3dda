/* Stand-in for Answers (not served): a search with its query. */
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent{
    public SearchEvent(){
        super("Search");
    }

    public SearchEvent putQuery(String query){
        attributes.put("query",query);
        return this;
    }
}
