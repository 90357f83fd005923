/*
 * Models a check condition as one of four sealed variants: all, any, not or expression.
 */
package net.ralsania.corej.core.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Reading rejects stray keys beside the dispatch key.
 */
@JsonDeserialize(using = CheckConditionDeserializer.class)
@JsonSerialize(using = CheckConditionSerializer.class)
public sealed interface CheckCondition
    permits CheckConditionAll, CheckConditionAny, CheckConditionNot, CheckConditionExpression {

}
