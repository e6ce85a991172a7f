package app.channel;

/** Server přístup odmítl (401/403), nebo v telefonu nejsou uložené přihlašovací údaje. */
public final class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
