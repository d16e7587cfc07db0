package progress.message.net.ssl;

class UnusedPlaceholder
{
}
