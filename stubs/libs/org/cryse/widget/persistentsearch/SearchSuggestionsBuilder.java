// Stand-in for the persistent search library's SearchSuggestionsBuilder.
package org.cryse.widget.persistentsearch;

import java.util.Collection;

public interface SearchSuggestionsBuilder {

    Collection<SearchItem> buildSearchSuggestion(int maxCount, String query);

    // May return null for no suggestions.
    Collection<SearchItem> buildEmptySearchSuggestion(int maxCount);
}
