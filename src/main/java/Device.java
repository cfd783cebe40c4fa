/** Handset switches: the 240x320 phone, no online service and no extra stages. */
final class Device {
	static boolean isOnline() { return false; }
	static boolean isLarge() { return true; }
	static boolean hasExtraStages() { return false; }
	static boolean hasFinalStage() { return false; }
}
