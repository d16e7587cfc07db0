package progress.message.jimpl.aspi;

/** Marker type for the package-private constructor of ConsumerMessageHandler.
 */
class AccessMarker {}
