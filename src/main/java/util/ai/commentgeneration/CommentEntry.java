package util.ai.commentgeneration;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import lombok.Getter;

/**
 * Repräsentiert einen einzelnen Kommentar mit Zeitstempel und optionaler Modell-ID für die Historie.
 */
@Getter
public class CommentEntry implements Serializable {
    /**
     * Part of the serialized form. Changing it makes entries serialized with the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private final String comment;
    private final Date timestamp;
    private final String modelId; // Optionale Modell-ID

    /**
     * Konstruktor für Kompatibilität und explizite Zeitstempel ohne Modell-ID.
     *
     * @param comment Der Kommentartext.
     * @param timestamp Der Zeitstempel der Erstellung.
     */
    public CommentEntry(String comment, Date timestamp) {
        this(comment, null, timestamp);
    }

    /**
     * Konstruktor mit Standardzeitstempel (aktuelle Zeit) ohne Modell-ID.
     *
     * @param comment Der Kommentartext.
     */
    public CommentEntry(String comment) {
        this(comment, null, new Date());
    }

    /**
     * Konstruktor mit Standardzeitstempel (aktuelle Zeit) und optionaler Modell-ID.
     *
     * @param comment Der Kommentartext.
     * @param modelId Die ID des verwendeten KI-Modells (kann null sein).
     */
    public CommentEntry(String comment, String modelId) {
        this(comment, modelId, new Date());
    }

    /**
     * Hauptkonstruktor mit Kommentartext, optionaler Modell-ID und Zeitstempel.
     *
     * @param comment Der Kommentartext.
     * @param modelId Die ID des verwendeten KI-Modells (kann null sein).
     * @param timestamp Der Zeitstempel der Erstellung.
     */
    public CommentEntry(String comment, String modelId, Date timestamp) {
        this.comment = comment;
        this.timestamp = timestamp;
        this.modelId = modelId;
    }

    @Override
    public String toString() {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
        // pattern puts the day before the month and uses a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String formattedTime = timestamp != null ? formatter.format(timestamp) : "No Timestamp";
        // Zeigt die Modell-ID an, wenn vorhanden, sonst leerer String
        String modelInfo = (modelId != null && !modelId.trim().isEmpty()) ? " [Modell: " + modelId.trim() + "]" : "";
        // A null or blank model id adds nothing. The output is then the bracketed time, a space
        // and the comment.
        return "[" + formattedTime + "]" + modelInfo + " " + comment;
    }

    // equals und hashCode berücksichtigen auch modelId.
    // Das bedeutet, dass zwei CommentEntries-Objekte nur dann gleich sind, wenn auch ihre Modell-IDs übereinstimmen.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommentEntry that = (CommentEntry) o;
        return Objects.equals(comment, that.comment) &&
                Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(modelId, that.modelId); // Modell-ID ist ein Teil der Identität
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Entries with equal text, equal millisecond
        // timestamp and equal model id therefore collapse in hash-based sets.
        return Objects.hash(comment, timestamp, modelId);
    }
}
