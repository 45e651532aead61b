/*
 * Stand-in for the host container: a console that loads the CommandProviders registered with
 * java.util.ServiceLoader and serves their commands, one a line ("command arg..."), from standard
 * input until it ends. "help [word]" prints the providers' help.
 */
package com.taobao.pandora;

import com.taobao.pandora.api.CommandProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

public class PandoraConsole {

    public static void main(String[] args) throws IOException {
        List<CommandProvider> providers = new ArrayList<CommandProvider>();
        for (CommandProvider provider : ServiceLoader.load(CommandProvider.class)) {
            providers.add(provider);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            for (String answer : run(providers, words)) {
                System.out.println(answer);
            }
        }
    }

    private static List<String> run(List<CommandProvider> providers, String[] words) {
        List<String> answers = new ArrayList<String>();
        for (CommandProvider provider : providers) {
            if (words[0].equals("help")) {
                answers.add(words.length > 1 ? provider.getHelp(words[1]) : provider.getHelp());
                continue;
            }
            for (Method method : provider.getClass().getMethods()) {
                if (!method.getName().equals("_" + words[0])) {
                    continue;
                }
                Object[] arguments = Arrays.copyOfRange(words, 1, 1 + method.getParameterTypes().length, Object[].class);
                try {
                    answers.add(String.valueOf(method.invoke(provider, arguments)));
                } catch (Throwable t) {
                    answers.add("error: " + words[0] + " failed: " + rootCause(t));
                }
                return answers;
            }
        }
        if (answers.isEmpty()) {
            answers.add("error: unknown command " + words[0]);
        }
        return answers;
    }

    private static Throwable rootCause(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
