/*
 * Builds an ordered list of sort-command tokens through chained calls. Each call appends its
 * keyword and arguments, so the token order follows the call order.
 */
package com.rallato.client.javaclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SortingParams {
    /**
     * Nothing here checks or removes tokens, so calling asc then desc leaves both in the list.
     */
    private List<String> params = new ArrayList<String>();

    public SortingParams by(final String pattern) {
        params.add(String.valueOf(Keyword.BY));
        params.add(pattern);
        return this;
    }

    /**
     * Appends the BY keyword followed by the NOSORT keyword as two separate tokens.
     */
    public SortingParams nosort() {
        params.add(String.valueOf(Keyword.BY));
        params.add(String.valueOf(Keyword.NOSORT));
        return this;
    }

    public Collection<String> getParams() {
        // Returns a read-only view, so builder calls made later still show through it.
        return Collections.unmodifiableCollection(params);
    }

    public SortingParams desc() {
        params.add(String.valueOf(Keyword.DESC));
        return this;
    }

    public SortingParams asc() {
        params.add(String.valueOf(Keyword.ASC));
        return this;
    }

    public SortingParams limit(final int start, final int count) {
        params.add(String.valueOf(Keyword.LIMIT));
        params.add(String.valueOf(start));
        params.add(String.valueOf(count));
        return this;
    }

    public SortingParams alpha() {
        params.add(String.valueOf(Keyword.ALPHA));
        return this;
    }

    /**
     * Each pattern gets its own GET token: get("a","b") adds GET a GET b. An empty call adds
     * nothing.
     */
    public SortingParams get(String... patterns) {
        for (String pattern : patterns) {
            params.add(String.valueOf(Keyword.GET));
            params.add(pattern);
        }
        return this;
    }
}
