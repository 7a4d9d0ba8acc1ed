/*
 * The local server replacement's scripted messages (part of LocalServer): the lines of text, and the questions with
 * their two answers, that an account sets for the users who open her chat, and the questions each user answered.
 * All from what the accounts set; there are no sample scripts.
 */
package server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Scripts {
    private final Map<Integer, LocalServer.Account> accounts;
    /** Every script set, oldest first: id, user_id (the account that set it), content, a question's two answers. */
    private final List<Map<String, Object>> scripts = new ArrayList<>();
    /** "user>script" pairs: the questions each user answered. */
    private final Set<String> answered = new HashSet<>();
    private int nextId = 1;

    Scripts(Map<String, LocalServer.Route> routes, Map<Integer, LocalServer.Account> accounts) {
        this.accounts = accounts;
        routes.put("/app/script/set_script.php", new LocalServer.Route(true, this::set));
        routes.put("/app/script/user_scripts.php", new LocalServer.Route(true, this::userScripts));
        routes.put("/app/script/answer_script.php", new LocalServer.Route(true, this::answer));
    }

    /** A script from the caller: content, and for a question answer_one and answer_two. */
    private Map<String, Object> set(Map<String, String> params, LocalServer.Account account) {
        String content = params.get("content");
        String one = params.get("answer_one");
        String two = params.get("answer_two");
        if (content == null || content.isBlank() || (one == null) != (two == null)) {
            return LocalServer.reply(400, "a script needs its content, and a question both answers", null);
        }
        Map<String, Object> script = LocalServer.map("id", nextId++, "user_id", account.id, "content", content);
        if (one != null) {
            script.putAll(LocalServer.map("answer_one", one, "answer_two", two));
        }
        scripts.add(script);
        return LocalServer.ok(LocalServer.map("id", script.get("id")));
    }

    /**
     * The scripts of the other accounts for the caller, each with its account's nickname, sex and head image; not the
     * questions the caller answered.
     */
    private Map<String, Object> userScripts(Map<String, String> params, LocalServer.Account account) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> script : scripts) {
            LocalServer.Account from = accounts.get((Integer) script.get("user_id"));
            if (from != account && !answered.contains(account.id + ">" + script.get("id"))) {
                Map<String, Object> item = LocalServer.map("nickname", from.nickname, "sex", from.sex, "head_image", from.headImage);
                item.putAll(script);
                list.add(item);
            }
        }
        return LocalServer.ok(LocalServer.map("msg", list));
    }

    /** The caller answered (answered 1) the question script_id of user_id, or not (0). */
    private Map<String, Object> answer(Map<String, String> params, LocalServer.Account account) {
        int id = LocalServer.intParam(params, "script_id", 0);
        int userId = LocalServer.intParam(params, "user_id", 0);
        boolean question = scripts.stream().anyMatch(s -> s.get("id").equals(id) && s.get("user_id").equals(userId)
                && s.containsKey("answer_one"));
        if (!question) {
            return LocalServer.reply(400, "no such question", null);
        }
        if (LocalServer.intParam(params, "answered", 0) == 1) {
            answered.add(account.id + ">" + id);
        } else {
            answered.remove(account.id + ">" + id);
        }
        return LocalServer.ok(LocalServer.map("result", 1));
    }
}
