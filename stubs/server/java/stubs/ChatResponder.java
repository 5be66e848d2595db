// Builds the assistant text of the stand-in chat API (see StubServer) from the request's own
// prompt: each prompt family the app sends is answered in the shape that prompt asks for.
package stubs;

import static stubs.StubServer.obj;

import com.google.gson.*;
import java.util.*;
import java.util.regex.*;

final class ChatResponder {
    private ChatResponder() {}

    /** Joins the text of all messages (string or [{type,text}|{type,image_url:{url}}] content); image urls go to [images]. */
    static String collect(JsonArray messages, List<String> images) {
        List<String> texts = new ArrayList<>();
        for (JsonElement m : messages) {
            JsonElement c = m.isJsonObject() ? m.getAsJsonObject().get("content") : null;
            if (c != null && c.isJsonPrimitive()) texts.add(c.getAsString());
            if (c == null || !c.isJsonArray()) continue;
            for (JsonElement p : c.getAsJsonArray()) {
                if (!p.isJsonObject()) continue;
                JsonObject part = p.getAsJsonObject();
                if (part.get("text") instanceof JsonPrimitive t) texts.add(t.getAsString());
                JsonElement img = part.get("image_url");
                if (img != null && img.isJsonObject() && img.getAsJsonObject().has("url")) images.add(img.getAsJsonObject().get("url").getAsString());
            }
        }
        texts.removeIf(String::isBlank);
        return String.join("\n", texts);
    }

    /**
     * The reply is not generated: it is picked by matching fixed phrases of the app's prompts and
     * filled in from templates, so the same prompt always gives the same text, unlike a chat
     * model's varying reply. A prompt that matches none of the checks gets back its first 80
     * characters and its length.
     */
    static String reply(String t, List<String> images) {
        String kind = group(t, "整段回答只包含一个 ```(\\w+)");                     // SolutionSteps.buildDiagramPrompt
        if (kind != null) return diagram(kind, section(t, "题目"), section(t, "要画的内容") + "\n" + section(t, "补充要求"));
        if (t.contains("{\"questions\"")) return StubServer.GSON.toJson(obj("questions", questions(t, images)));
        if (t.contains("{\"answer\"")) return StubServer.GSON.toJson(obj("answer", solve(tail(t, "题目："))));  // solveForAnswer
        if (t.contains("【我的问题】")) {                                              // SolutionSteps.buildPrompt
            String stem = section(t, "题目"), focus = section(t, "我要问的地方");
            return "好的，我们来看" + (focus.isBlank() ? "这道题" : "「" + shorten(focus, 40) + "」") + "。\n你问的是："
                + shorten(section(t, "我的问题"), 60) + "\n这里用的是" + methodOf(stem)
                + "：先把式子化成能直接套公式的样子，再代入题里的数据。每一步的依据就是这个公式本身，按它算下去得到 $" + solve(stem) + "$。";
        }
        String stem = stemOf(t);
        if (t.contains("提示") && !t.contains("boxed")) {
            String[] h = hints(stem, null);
            return "提示 1（思路方向）：" + h[0] + "\n提示 2（关键步骤）：" + h[1];
        }
        if (t.matches("(?s).*(boxed|解答|求解|解出|解题|求|计算|答案|证明|\\$|\\\\frac|\\\\int|\\\\lim|\\d\\s*[-+*/×÷^]\\s*\\d).*")) {
            String ans = solve(stem);
            return "**解答**\n\nStep 1：审题。题目是：" + stem + "\n\nStep 2：思路。使用" + methodOf(stem)
                + "。\n\nStep 3：计算。代入化简后得到 $" + ans + "$。\n\n所以最终答案为 $\\boxed{" + ans + "}$";
        }
        return "收到：「" + shorten(t, 80) + "」。这是本地测试服务的回复（共 " + t.length() + " 字），其中没有需要计算的内容。";
    }

    private static JsonArray questions(String t, List<String> images) {
        JsonArray out = new JsonArray();
        if (t.contains("分层提示")) {                                              // ImportPrompts.regenerateHints
            String stem = between(t, "题干：", "解析（");
            String[] h = hints(stem, null);
            out.add(question("", "", "", "", h[0], h[1], 3, ""));
        } else if (t.contains("只输出「答题卡版过程」")) {                           // ImportPrompts.regenerateStandard
            String stem = between(t, "题干：", "讲解版解析");
            out.add(question("", "", "", standard(stem, solve(stem)), "", "", 3, ""));
        } else if (t.contains("题目文本：")) {                                      // ImportPrompts.textSegmentation
            String text = tail(t, "题目文本：");
            String[] byNumber = text.split("(?m)^\\s*\\d+\\s*[.、．)）]\\s*");
            for (String stem : byNumber.length > 1 ? byNumber : text.split("\\n\\s*\\n")) {
                if (!stem.isBlank()) out.add(full(stem.trim(), known(stem), guessKp(stem), 3));
            }
        } else if (t.contains("识别图片")) {                                        // ImportPrompts.pdfRecognition
            // The images are never read. Each url only seeds the choice of template question, so
            // the "recognised" question has nothing to do with the picture, whereas a
            // vision-capable chat model answers from the image content.
            for (int i = 0; i < Math.max(1, images.size()); i++) {
                int s = seed(i < images.size() ? images.get(i) : t) + i;
                String stem = "第 " + (i + 1) + " 张图片中的题目：" + template(s, "");
                out.add(full(stem, solve(stem), guessKp(stem), 2 + s % 3));
            }
        } else {                                                                   // GenerationPrompts.*
            // At most 20 questions are made, however many the prompt asks for. A missing count, or
            // one longer than four digits, falls back to 1, and a missing difficulty falls back to
            // 3.
            int count = Math.min(20, parseInt(group(t, "请出\\s*(\\d+)\\s*道"), 1)), difficulty = parseInt(group(t, "难度\\s*(\\d)"), 3);
            String kp = group(t, "关于「([^」]+)」"), desc = group(t, "满足以下要求的高等数学题：([^\\n]*)"), ref = group(t, "参考题：([^\\n]*)");
            for (int i = 0; i < count; i++) {
                String stem;
                if (ref != null) {
                    stem = shiftNumbers(ref, i + 1);
                    if (stem.equals(ref)) stem = ref + "（变式 " + (i + 1) + "）";
                } else {
                    String topic = kp != null ? kp : desc != null ? shorten(desc, 30) : "";
                    stem = (topic.isEmpty() ? "" : "（" + topic + "）") + template(seed(topic.isEmpty() ? t : topic) + i, topic);
                }
                out.add(full(stem, solve(stem), kp != null ? kp : guessKp(stem), difficulty));
            }
        }
        return out;
    }

    private static JsonObject full(String stem, String answer, String kp, int difficulty) {
        String[] h = hints(stem, kp);
        // Every question gets the same four-step solution sentence, with only the stem, method and
        // answer filled in. The steps are never worked out for the particular problem.
        String solution = "Step 1: 审题：" + stem + " Step 2: 这类题想到用" + methodOf(stem) + "，因为它能把式子化成可以直接计算的形式。"
            + " Step 3: 代入题中数据化简计算。 Step 4: 结论：结果为 $" + (answer.isEmpty() ? "?" : answer) + "$。";
        return question(stem, answer, solution, standard(stem, answer), h[0], h[1], difficulty, kp);
    }

    /**
     * Field names of ai/ParsedQuestion.kt. Values hold no newlines: AiJson.parseQuestions first doubles
     * every backslash not followed by a quote, slash, backslash or u, which turns an escaped newline into text.
     */
    private static JsonObject question(String stem, String answer, String solution, String standard,
                                       String hint1, String hint2, int difficulty, String kp) {
        String type = stem.contains("证明") ? "proof" : stem.matches("(?s).*A[.、].*B[.、].*") ? "choice" : "calc";
        return obj("stem", oneLine(stem), "answer", answer, "solution", oneLine(solution), "standard", oneLine(standard),
            "hint1", oneLine(hint1), "hint2", oneLine(hint2), "type", type, "difficulty", Math.max(1, Math.min(5, difficulty)),
            "chapter", "", "knowledgePoint", kp);
    }

    /** Exam-sheet version: steps separated by "；" (SolutionSteps splits there), no "Step N" prefixes. */
    private static String standard(String stem, String answer) {
        return "由" + methodOf(stem) + "；代入题中数据计算；原式 $= " + (answer.isEmpty() ? "?" : answer) + "$。";
    }

    private static final Pattern SUB_QUESTION = Pattern.compile("(?:（|(?<![A-Za-z0-9'_^}])\\()\\s*(\\d+)\\s*[)）]");

    /** {hint1, hint2}; a stem with （1）（2）… gets one paragraph per sub-question, as the prompts demand. Null [kp]: guessed. */
    private static String[] hints(String stem, String kp) {
        List<String> labels = new ArrayList<>();
        for (Matcher m = SUB_QUESTION.matcher(stem); m.find(); ) labels.add(m.group(1));
        String[] pieces = SUB_QUESTION.split(stem, -1);
        if (labels.size() >= 2 && pieces.length == labels.size() + 1) {
            StringJoiner h1 = new StringJoiner(" "), h2 = new StringJoiner(" ");
            for (int j = 0; j < labels.size(); j++) {
                String[] h = hints(pieces[0] + pieces[j + 1], kp);
                h1.add("（" + labels.get(j) + "）" + h[0]);
                h2.add("（" + labels.get(j) + "）" + h[1]);
            }
            return new String[] {h1.toString(), h2.toString()};
        }
        Set<String> nums = new LinkedHashSet<>();
        for (Matcher m = Pattern.compile("\\d+").matcher(stem); m.find() && nums.size() < 4; ) nums.add(m.group());
        return new String[] {"从「" + (kp != null ? kp : guessKp(stem)) + "」入手，想想" + methodOf(stem) + "是否适用。",
            "关键步骤：先用" + methodOf(stem) + "处理式子" + (nums.isEmpty() ? "" : "，再代入题中的 " + String.join("、", nums)) + "计算。"};
    }

    /** A computable question chosen by [s], of the form [topic] names if it names one; solve() recognises all three forms. */
    private static String template(int s, String topic) {
        int a = 2 + s % 7, b = 1 + (s / 7) % 5, c = 1 + (s / 35) % 3;
        int form = topic.matches("(?s).*(极限|无穷小|洛必达).*") ? 0 : topic.matches("(?s).*(导|微分).*") ? 1 : topic.contains("积分") ? 2 : s % 3;
        return switch (form) {
            case 0 -> "求极限 $\\lim_{x \\to 0} \\frac{\\sin(" + a + "x)}{x}$ 的值。";
            case 1 -> "设 $f(x) = x^{" + (b + 1) + "}$，求 $f'(" + c + ")$ 的值。";
            default -> "计算定积分 $\\int_{0}^{" + c + "} (" + a + "x + " + b + ")\\,dx$。";
        };
    }

    private static final Pattern LIM = Pattern.compile("\\\\lim_\\{x\\\\to0\\}\\\\frac\\{\\\\sin\\((\\d+)x\\)\\}\\{x\\}");
    private static final Pattern POW = Pattern.compile("f\\(x\\)=x\\^\\{(\\d+)\\}.*f'\\((-?\\d+)\\)");
    private static final Pattern INT = Pattern.compile("\\\\int_\\{0\\}\\^\\{(\\d+)\\}\\((\\d+)x\\+(\\d+)\\)");

    /** Final answer in plain LaTeX: see known(), else a deterministic value derived from the text. */
    static String solve(String stem) {
        String k = known(stem);
        // If the stem is neither a template form nor plain arithmetic, the answer is not computed.
        // It is 2 plus the trimmed text's hash modulo 97, so always a number from 2 to 98,
        // repeatable for the same text but unrelated to the problem.
        return !k.isEmpty() ? k : String.valueOf(2 + Math.floorMod(stem.trim().hashCode(), 97));
    }

    /** Answer of a template form or of the longest plain arithmetic expression in [stem]; "" if none. */
    static String known(String stem) {
        String s = stem.replaceAll("\\s+", "");
        Matcher m = LIM.matcher(s);
        if (m.find()) return m.group(1);
        if ((m = POW.matcher(s)).find()) {
            double n = Double.parseDouble(m.group(1));
            return latex(n * Math.pow(Double.parseDouble(m.group(2)), n - 1));
        }
        if ((m = INT.matcher(s)).find()) {
            double c = Double.parseDouble(m.group(1)), a = Double.parseDouble(m.group(2)), b = Double.parseDouble(m.group(3));
            return latex(a * c * c / 2 + b * c);
        }
        String ar = arithmetic(stem);
        return ar == null ? "" : ar;
    }

    /** Evaluates the longest simple arithmetic expression (+ - * / ^ ( ), \frac, \times, ÷ …) in [text], or null. */
    static String arithmetic(String text) {
        String s = text.replace("$", " ").replace("\\times", "*").replace("\\cdot", "*").replace("\\div", "/").replace("×", "*")
            .replace("÷", "/").replace("\\left", "").replace("\\right", "").replace("（", "(").replace("）", ")");
        for (String next; !(next = s.replaceAll("\\\\frac\\{([^{}]*)\\}\\{([^{}]*)\\}", "(($1)/($2))")).equals(s); ) s = next;  // innermost first
        Matcher m = Pattern.compile("(?<![A-Za-z_^\\\\])-?[0-9(][0-9.()+\\-*/^ ]*").matcher(s.replace('{', '(').replace('}', ')'));
        String best = null;
        Double value = null;
        while (m.find()) {
            String cand = m.group().trim().replaceAll("[+\\-*/^ ]+$", "");
            if (!cand.matches(".*[0-9)]\\s*[-+*/^]\\s*[-0-9(].*") || (best != null && cand.length() <= best.length())) continue;
            try {
                value = new Parser(cand).parseAll();
                best = cand;
            } catch (RuntimeException ignored) {
                // not a complete expression
            }
        }
        return value == null ? null : latex(value);
    }

    /** Adds [k] to every integer of 2 or more, so "x \to 0" keeps its meaning and a variant differs only in its numbers. */
    private static String shiftNumbers(String ref, int k) {
        return Pattern.compile("(?<![\\d.])\\d{1,9}(?![\\d.])").matcher(ref).replaceAll(r -> {
            long n = Long.parseLong(r.group());
            return String.valueOf(n < 2 ? n : n + k);
        });
    }

    /** One fenced block of the requested kind, in the syntax DiagramParser / buildDiagramPrompt use. */
    private static String diagram(String kind, String stem, String focus) {
        String topic = shorten(stem.replace("$", ""), 18), ans = solve(stem), method = methodOf(stem).replace("$", "");
        String body = switch (kind) {
            case "mindmap" -> "# " + guessKp(stem) + "\n## 题目\n- " + topic + "\n## 思路\n- " + method
                + (focus.isBlank() ? "" : "\n  - " + shorten(focus, 18)) + "\n## 结论\n- 答案 " + ans;
            case "flow" -> "[开始] 读题：" + topic + "\n-> 能直接套用公式吗?\n-是> " + shorten(method, 18)
                + "\n-否> 先化简再计算\n-> 代入计算得 " + ans + "\n[结束] 得到结果";
            case "plot" -> {
                String f = group(focus + "\n" + stem.replace("$", ""), "(?:y|f\\(x\\))\\s*=\\s*([^，,。；;$\\n]+)");
                f = f == null ? "x^{2}" : f.trim();
                String y0 = f.matches("[0-9x+\\-*/^(){}. ]+") ? arithmetic(f.replace("x", "(0)") + " + 0") : null;
                yield "curve: y = " + f + "\nrange: -5, 5" + (y0 == null ? "" : "\npoints: 0," + y0) + "\ncaption: 函数 y = " + f;
            }
            default -> "| 项目 | 内容 |\n| --- | --- |\n| 题目 | " + topic.replace("|", "/") + " |\n| 方法 | " + method + " |\n| 答案 | " + ans + " |";
        };
        return "```" + kind + "\n" + body + "\n```";
    }

    private static final String[][] TOPICS = {  // {markers, knowledge point, method}
        {"\\lim|极限", "极限计算", "等价无穷小替换 $\\sin u \\sim u$"},
        {"f'|导", "导数计算", "幂函数求导公式 $(x^{n})' = n x^{n-1}$"},
        {"\\int|积分", "定积分计算", "牛顿-莱布尼茨公式"},
        {"\\sum|级数", "级数", "比较判别法"}};

    private static String topic(String stem, int column) {
        for (String[] t : TOPICS) for (String k : t[0].split("\\|")) if (stem.contains(k)) return t[column];
        return column == 1 ? "综合计算" : "四则运算法则";
    }

    private static String guessKp(String stem) { return topic(stem, 1); }
    private static String methodOf(String stem) { return topic(stem, 2); }

    private static String stemOf(String t) {
        for (String k : new String[] {"题目：", "题干：", "【题目】"}) if (t.contains(k)) return tail(t, k);
        return t.trim();
    }

    /** Text after 【name】 up to the next section or instruction paragraph. */
    private static String section(String t, String name) {
        String g = group(t, "【" + name + "】\\s*([\\s\\S]*?)(?=\\n\\n(?:【|要求|严格|注意)|$)");
        return g == null ? "" : g.trim();
    }

    private static String between(String t, String from, String to) { return tail(t, from).split(Pattern.quote(to))[0].trim(); }
    private static String tail(String t, String from) {
        int i = t.lastIndexOf(from);
        return (i >= 0 ? t.substring(i + from.length()) : t).trim();
    }
    private static String group(String t, String regex) {
        Matcher m = Pattern.compile(regex).matcher(t);
        return m.find() ? m.group(1) : null;
    }
    private static int parseInt(String s, int dflt) { return s == null || s.length() > 4 ? dflt : Integer.parseInt(s); }
    private static int seed(String s) { return Math.floorMod(s.hashCode(), 1_000_003); }
    private static String oneLine(String s) { return s.replaceAll("\\s*\\n\\s*", " ").trim(); }
    private static String shorten(String s, int n) {
        String one = s.trim().replaceAll("\\s+", " ");
        return one.length() <= n ? one : one.substring(0, n) + "…";
    }

    /** Plain LaTeX for [v]: an integer, else the simplest fraction with denominator up to 1000, else 4 decimals. */
    static String latex(double v) {
        for (int d = 1; d <= 1000; d++) {
            long n = Math.round(v * d);
            if (Math.abs((double) n / d - v) < 1e-9) return d == 1 ? Long.toString(n) : (n < 0 ? "-" : "") + "\\frac{" + Math.abs(n) + "}{" + d + "}";
        }
        return String.format(Locale.ROOT, "%.4f", v);
    }

    private static final Pattern NUMBER = Pattern.compile("\\d*\\.?\\d+|\\d+\\.");

    /** expr := term ((+|-) term)*; term := power ((*|/|implicit) power)*; power := unary (^ power)?. */
    private static final class Parser {
        private final String s;
        private int i;
        Parser(String s) { this.s = s.replace(" ", ""); }
        private boolean at(char c) { return i < s.length() && s.charAt(i) == c; }

        double parseAll() {
            double v = expr();
            if (i != s.length() || !Double.isFinite(v) || Math.abs(v) > 1e15) throw new IllegalArgumentException("not an expression");
            return v;
        }
        private double power() { double base = unary(); return at('^') && ++i > 0 ? Math.pow(base, power()) : base; }
        private double expr() {
            for (double v = term(); ; v = s.charAt(i++) == '+' ? v + term() : v - term()) if (!at('+') && !at('-')) return v;
        }
        private double term() {
            for (double v = power(); ; v = at('(') ? v * power() : s.charAt(i++) == '*' ? v * power() : v / power()) {
                if (!at('*') && !at('/') && !at('(')) return v;
            }
        }
        private double unary() {
            if (at('-') && ++i > 0) return -unary();
            if (at('(') && ++i > 0) {
                double v = expr();
                if (!at(')')) throw new IllegalArgumentException("missing )");
                i++;
                return v;
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("number expected");
            i = m.end();
            return Double.parseDouble(m.group());
        }
    }
}
