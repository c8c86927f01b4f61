package unnamed;

/**
 * Callback that delivers a TypeBlock event through onAiEvent.
 */
public interface AiListener {

    /**
     * On Ai Event.
     *
     * @param aiMessage : event data
     */
    void onAiEvent(TypeBlock aiMessage);
}
