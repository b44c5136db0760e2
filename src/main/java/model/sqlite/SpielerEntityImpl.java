/*
 * Reads and writes spieler rows. Each method opens its own EntityManager and closes it before
 * returning. The two lookups log errors and return a fallback value, while getMaxId and persist
 * let exceptions reach the caller.
 */
package model.sqlite;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import model.DbGameStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zugriff auf die Tabelle spieler (ein EntityManager pro Aufruf, Schreiben in einer Transaktion).
 */
public class SpielerEntityImpl {

	private final EntityManagerFactory emf;
	private final Logger logger = LoggerFactory.getLogger("GAMESTATS");

	public SpielerEntityImpl() {
		// Falls back to the factory held by DbGameStats.
		this(DbGameStats.getInstance().getEntityManagerFactory());
	}

	public SpielerEntityImpl(EntityManagerFactory emf) {
		this.emf = emf;
	}

	public List<SpielerEntity> getAllEntries() {
		EntityManager em = null;
		try {
			em = emf.createEntityManager();
			return em.createQuery("SELECT s FROM SpielerEntity s ORDER BY s.id", SpielerEntity.class).getResultList();
		} catch (Exception e) {
			logger.error("Fehler beim Laden der Spieler.", e);
			// Any failure gives an empty list, so a caller cannot tell a failed load from an empty
			// table.
			return new ArrayList<>();
		} finally {
			if (em != null) {
				em.close();
			}
		}
	}

	public SpielerEntity getEntryByNick(String nickname) {
		EntityManager em = null;
		try {
			em = emf.createEntityManager();
			List<SpielerEntity> found = em.createQuery("SELECT s FROM SpielerEntity s WHERE s.nickname = :nick", SpielerEntity.class)
					.setParameter("nick", nickname).setMaxResults(1).getResultList();
			// A missing nick and an error both return null.
			return found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			logger.error("Fehler beim Suchen des Spielers '{}'.", nickname, e);
			return null;
		} finally {
			if (em != null) {
				em.close();
			}
		}
	}

	public Integer getMaxId() {
		EntityManager em = emf.createEntityManager();
		try {
			// MAX over an empty table yields null, not 0.
			return em.createQuery("SELECT MAX(s.id) FROM SpielerEntity s", Integer.class).getSingleResult();
		} finally {
			em.close();
		}
	}

	public void persist(SpielerEntity spieler) {
		EntityManager em = emf.createEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			em.persist(spieler);
			tx.commit();
		} finally {
			// If persist or commit threw, the transaction is still active and is rolled back here.
			// The exception then propagates.
			if (tx.isActive()) {
				tx.rollback();
			}
			em.close();
		}
	}
}
