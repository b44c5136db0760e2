package model.sqlite;

import java.util.List;

/**
 * Gemeinsame Zugriffe eines DAO auf eine Tabelle.
 */
public interface EntityDAOGenerics<T> {

	T createEntry();

	List<T> getAllEntries();

	T getEntryByID(Integer id);

	Integer deleteEntry(Integer id);

	void persist(T entity);

	T merge(T entity);

	Integer getMaxId();
}
