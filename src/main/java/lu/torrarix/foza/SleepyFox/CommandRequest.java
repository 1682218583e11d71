/*
 * Carries a command name and a list of arguments. args starts empty, so addArg works without
 * setArgs, while setArgs puts in the caller's own list, which later addArg calls then change.
 */
package lu.torrarix.foza.SleepyFox;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the CommandType commands with its arguments; the answer repeats both.
 */
public class CommandRequest extends PushBaseMessage<CommandRequest, String> {
    public String command;
    public List<String> args = new ArrayList<>();

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }

    public void addArg(String arg) {
        args.add(arg);
    }
}
