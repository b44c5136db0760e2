/*
 * JPA entity for table spieler. All fields except fkSpielgruppe map to columns of the same name.
 */
package model.sqlite;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Ein Spieler der Spielgruppe.
 */
@Entity
@Table(name = "spieler")
@Getter
@Setter
public class SpielerEntity {

	@Id
	private Integer id;
	private String name;
	private String vorname;
	private String nickname;
	/**
	 * This is the only field mapped to a differently named column.
	 */
	@Column(name = "fk_spielgruppe")
	private Integer fkSpielgruppe;
	private String created;
	private String updated;
	private Integer deleted;

	public SpielerEntity() {
	}
}
