/*
 * Declares an empty package-private class with no fields or methods.
 */
package progress.message.net.ssl.jsafe.providers;

class ConstructorMarker
{
}
