package net.ralsania.corej.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * A further standard a rule package reads besides the one it validates ({@code packages.json} {@code standards}):
 * the product id below {@code standards/} (e.g. {@code sdtm/2-0}) and the part it plays for the package.
 */
public record StandardRef(@JsonProperty("id") String id, @JsonProperty("role") Role role) {

  public StandardRef {
    // A missing id or role fails at construction, so a standards entry lacking either is refused
    // when read.
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(role, "role");
  }

  /** The part a referenced standard plays for the package, by its wire spelling. */
  public enum Role {
    /** The foundational model the package's guide implements. */
    MODEL("model"),
    /** The base guide a supplement or therapeutic-area guide builds on. */
    BASE("base"),
    /** A supplement read together with the package's guide. */
    SUPPLEMENT("supplement");

    private final String wireName;

    Role(String wireName) {
      this.wireName = wireName;
    }

    /**
     * The wire name is used both to write and to read back, so JSON uses the lower-case spellings,
     * not the constant names.
     */
    @JsonValue
    public String wireName() {
      return wireName;
    }
  }
}
