/*
 * Names two ATA commands, each bound to a fixed integer code.
 */
package drive;

public enum AtaCommand {
    IF_RECV(0x5c), IF_SEND(0x5e);

    private int value;

    AtaCommand(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }
}
