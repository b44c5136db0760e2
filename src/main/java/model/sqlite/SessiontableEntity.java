/*
 * JPA entity for one row of a saved sheet in table sessiontable. Every cell is a string, in 24
 * generic columns named column0 to column23.
 */
package model.sqlite;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Eine Zeile eines gespeicherten Spielblatts (Kopfzeile, Summenzeile oder Spielzeile).
 */
@Entity
@Table(name = "sessiontable")
@Getter
@Setter
public class SessiontableEntity {

	/**
	 * There is no generated-value annotation, so the id must be set before the row is persisted.
	 */
	@Id
	private Integer id;
	private String gamesession;
	/**
	 * Timestamps are stored as plain strings, not as date types.
	 */
	private String created;
	private String updated;
	private String column0;
	private String column1;
	private String column2;
	private String column3;
	private String column4;
	private String column5;
	private String column6;
	private String column7;
	private String column8;
	private String column9;
	private String column10;
	private String column11;
	private String column12;
	private String column13;
	private String column14;
	private String column15;
	private String column16;
	private String column17;
	private String column18;
	private String column19;
	private String column20;
	private String column21;
	private String column22;
	private String column23;

	/**
	 * JPA requires this public no-argument constructor.
	 */
	public SessiontableEntity() {
	}
}
