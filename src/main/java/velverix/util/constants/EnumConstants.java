/*
 * Nested enums naming the place types and the single voting type.
 */
package velverix.util.constants;

public class EnumConstants {

	public static class LocationEnum {
		public enum LocationTypeString {
			HOME, OFFICE, OTHER, TRANSPORT
		}
	}

	public static class VotingEnum {
		public enum VotingTypeString {
			LOCATION
		}
	}
}
