package view.centerTabs;

import java.util.Collections;
import java.util.List;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import model.sqlite.SessiontableEntity;

public final class HallOfFameDbService {
	private final EntityManager em;

	public HallOfFameDbService(EntityManager em) {
		this.em = em;
	}

	public int getCountOfRowsForTableLength() {
		if (em == null) return 3;
		int i = em.createQuery("select se from SessiontableEntity se where se.column0 = \"Nr\"", SessiontableEntity.class).getResultList().size();
		// Two rows per game plus three spare; for example, 5 "Nr" rows give 13.
		i = 2 * (i + 2) -1;
		return i;
	}

	public List<SessiontableEntity> getHeaderResultsFromDb() {
		// Newest session first; within a session, rows follow id order.
		String queryString = "select se from SessiontableEntity se where se.column0 = 'Nr' or se.column0 = 'Ʃ' order by se.gamesession desc, se.id, se.column0";
		if (em == null) return Collections.emptyList();
		// flush pending writes to ensure queries see persisted state
		if (em.getTransaction() != null && em.getTransaction().isActive()) {
			// Flushes only inside an active transaction, so this query sees pending writes.
			em.flush();
		}
		TypedQuery<SessiontableEntity> query = em.createQuery(queryString, SessiontableEntity.class);
		// bypass L2 cache
		query.setHint("javax.persistence.cache.retrieveMode", CacheRetrieveMode.BYPASS);
		// These hints make each call reread rows from the database instead of returning cached
		// entities.
		query.setHint("eclipselink.refresh", "true");
		// also try to force EclipseLink to not use its internal cache when executing the query
		query.setHint("eclipselink.cache-usage", "DoNotCheckCache");
		return query.getResultList();
	}
}
