package net.ralsania.corej.core.exec;

import java.util.List;

/**
 * A record-grouping function's {@code group=} member list left no member present on both the
 * validated dataset and the grouped-over dataset, so no usable group key remains. Grouping the whole
 * dataset instead would compare every record with every record of the grouped-over dataset.
 */
final class DegenerateGroupKeyException extends RuntimeException {

	/**
	 * Fixed serial version for this exception's serialized form.
	 */
	private static final long serialVersionUID = 1L;

	DegenerateGroupKeyException(String aFunction, List<String> aMembers, String aDataset,
			List<String> aOneSided) {
		// The member list and one-sided list are joined as given; an empty list renders empty
		// parentheses.
		super(aFunction + " group= over '" + aDataset + "' has no usable key: no member of (" + String.join(", ", aMembers)
				+ ") is present on both the validated dataset and '" + aDataset + "' (" + String.join(", ",
						aOneSided)
				+ " present on one side only). Grouping the whole of " + aDataset + " instead would compare "
				+ "every record with the whole dataset. Declare the member in Requirements.Variables so a study "
				+ "that lacks it skips instead.");
	}
}
