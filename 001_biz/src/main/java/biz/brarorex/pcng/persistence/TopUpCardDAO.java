/*
 * Top-up card persistence on the filterable DAO: nullable lookup by card number, a sorted paged
 * search whose filter and sort may be null, and a list of batch ids.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.PersistedTopUpCard;
import biz.brarorex.pcng.domain.TopUpCardFilter;

import java.util.List;

import javax.annotation.Nullable;

public interface TopUpCardDAO extends FilterableDAO<PersistedTopUpCard, TopUpCardFilter> {
	
	@Nullable
	PersistedTopUpCard getCard(String cardNumber);
	
	List<PersistedTopUpCard> filteredFind(@Nullable TopUpCardFilter filter, @Nullable String sortParam, boolean sortAscending, int offset,
										  int maxResults);
	
	List<String> getBatchIDs();
}
