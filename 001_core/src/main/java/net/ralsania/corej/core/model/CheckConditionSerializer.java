package net.ralsania.corej.core.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.List;

/** Writes a {@link CheckCondition} in the shape {@link CheckConditionDeserializer} reads: one key per condition. */
public class CheckConditionSerializer extends StdSerializer<CheckCondition> {

  private static final long serialVersionUID = 1L;

  public CheckConditionSerializer() {
    super(CheckCondition.class);
  }

  @Override
  public void serialize(CheckCondition condition, JsonGenerator gen, SerializerProvider provider) throws IOException {
    // Every condition becomes one object with exactly one key, such as {"all": [...]} or
    // {"expression": "..."}.
    gen.writeStartObject();
    // A pattern switch must be exhaustive, so a new CheckCondition kind will not compile until it
    // has a case here.
    switch (condition) {
      case CheckConditionAll all -> list("all", all.getConditions(), gen, provider);
      case CheckConditionAny any -> list("any", any.getConditions(), gen, provider);
      case CheckConditionNot not -> {
        gen.writeFieldName("not");
        // Recurses, so nested nots become nested single-key objects.
        serialize(not.getCondition(), gen, provider);
      }
      // The source text is written, not a reprint, so the author's spelling survives a round trip.
      case CheckConditionExpression e -> gen.writeStringField("expression", e.source());
    }
    gen.writeEndObject();
  }

  private void list(String key, List<CheckCondition> conditions, JsonGenerator gen, SerializerProvider provider)
      throws IOException {
    gen.writeArrayFieldStart(key);
    // Each element is written as its own single-key object, in list order.
    for (CheckCondition c : conditions) serialize(c, gen, provider);
    gen.writeEndArray();
  }
}
