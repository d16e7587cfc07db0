package progress.message.jimpl;

/** Marker type for the package-private constructors of the session's message handlers.
 */
class AccessMarker {}
