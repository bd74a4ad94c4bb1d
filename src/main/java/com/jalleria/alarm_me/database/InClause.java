/*
 * Builds a parenthesised list of ? placeholders for an SQL IN test, and in the same order the
 * strings to bind to them.
 */
package com.jalleria.alarm_me.database;

import java.util.List;

public class InClause<T> {

    private final String[] args;
    private final String clause;

    public InClause(List<T> inValues, Stringifier<T> stringMapper) {
        StringBuilder builder = new StringBuilder();
        args = new String[inValues.size()];

        // "( ?, ?,...)" format
        String comma = "";
        builder.append("(");
        // Example: values [3, 5] give ( ?, ?) with args {"3", "5"}; an empty list gives () and no
        // args.
        for (int i = 0; i < inValues.size(); i++) {
            args[i] = stringMapper.map(inValues.get(i));
            builder.append(comma);
            comma = ",";
            builder.append(" ?");
        }
        builder.append(")");

        clause = builder.toString();
    }

    public String getClause() {
        return clause;
    }

    public String[] getArgs() {
        return args;
    }

    /**
     * The list's arguments come first, so any extra placeholders must follow the IN list in the
     * SQL text.
     */
    String[] withExtraArgs(String... extraArgs) {
        String[] combined = new String[getArgs().length + extraArgs.length];
        for (int i = 0; i < getArgs().length; i++) {
            combined[i] = getArgs()[i];
        }
        for (int i = 0; i < extraArgs.length; i++) {
            combined[getArgs().length+i] = extraArgs[i];
        }
        return combined;
    }

    public static interface Stringifier<T> {
        String map(T item);
    }
}
