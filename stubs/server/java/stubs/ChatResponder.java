// Builds the stand-in chat API's assistant text from the request's own prompt (see StubServer).
// Each prompt family the app sends gets a reply in the shape that prompt asks for.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatResponder {
    private ChatResponder() {}

    /** Joins the text of every message (string or [{type,text}] content); image urls go to [images]. */
    static String collect(JsonArray messages, List<String> images) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement m : messages) {
            if (!m.isJsonObject()) continue;
            JsonElement c = m.getAsJsonObject().get("content");
            if (c == null || c.isJsonNull()) continue;
            if (c.isJsonPrimitive()) { append(sb, c.getAsString()); continue; }
            if (!c.isJsonArray()) continue;
            for (JsonElement p : c.getAsJsonArray()) {
                if (!p.isJsonObject()) continue;
                JsonObject part = p.getAsJsonObject();
                if (part.has("text")) append(sb, part.get("text").getAsString());
                JsonElement img = part.get("image_url");
                if (img != null && img.isJsonObject() && img.getAsJsonObject().has("url")) {
                    images.add(img.getAsJsonObject().get("url").getAsString());
                } else if (img != null && img.isJsonPrimitive()) {
                    images.add(img.getAsString());
                }
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String s) {
        if (s.isBlank()) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(s);
    }

    static String reply(String t, List<String> images) {
        String kind = group(t, "整段回答只包含一个 ```(\\w+)");
        if (kind != null) return diagram(kind, section(t, "题目"), section(t, "要画的内容") + " " + section(t, "补充要求"));
        if (t.contains("{\"questions\"")) return questionsJson(t, images);
        if (t.contains("{\"answer\"")) {
            JsonObject o = new JsonObject();
            o.addProperty("answer", solve(tail(t, "题目：")));
            return StubServer.GSON.toJson(o);
        }
        if (t.contains("【我的问题】")) return followUp(section(t, "题目"), section(t, "我要问的地方"), section(t, "我的问题"));
        String stem = stemOf(t);
        if (t.contains("提示") && !t.contains("boxed")) {
            String[] h = hints(stem, guessKp(stem));
            return "提示 1（思路方向）：" + h[0] + "\n提示 2（关键步骤）：" + h[1];
        }
        if (t.matches("(?s).*(boxed|解|求|计算|答案|证明|\\$|\\\\frac|\\\\int|\\\\lim|\\d\\s*[-+*/×÷^]\\s*\\d).*")) {
            return worked(stem);
        }
        return "收到：「" + shorten(t, 80) + "」。这是本地测试服务的回复（共 " + t.length() + " 字），没有需要计算的内容。";
    }

    // ---------------------------------------------------------------- question lists

    private static String questionsJson(String t, List<String> images) {
        List<JsonObject> out = new ArrayList<>();
        if (t.contains("分层提示")) {                                   // ImportPrompts.regenerateHints
            String stem = between(t, "题干：", "解析（");
            String[] h = hints(stem, guessKp(stem));
            out.add(question("", "", "", "", h[0], h[1], 3, ""));
        } else if (t.contains("答题卡版过程") && t.contains("只输出")) {  // ImportPrompts.regenerateStandard
            String stem = between(t, "题干：", "讲解版解析");
            JsonObject q = question("", "", "", standard(stem, solve(stem)), "", "", 3, "");
            q.addProperty("solution", "");
            out.add(q);
        } else if (t.contains("题目文本：")) {                           // ImportPrompts.textSegmentation
            for (String stem : segment(tail(t, "题目文本："))) {
                String ans = arithmetic(stem);
                out.add(full(stem, ans == null ? "" : ans, guessKp(stem), 3));
            }
        } else if (t.contains("识别图片")) {                             // ImportPrompts.pdfRecognition
            int n = Math.max(1, images.size());
            for (int i = 0; i < n; i++) {
                int s = seed(i < images.size() ? images.get(i) : t) + i;
                String stem = "第 " + (i + 1) + " 张图片中的题目：" + template(s)[0];
                out.add(full(stem, solve(stem), guessKp(stem), 2 + s % 3));
            }
        } else {                                                       // GenerationPrompts.*
            int count = parseInt(group(t, "请出\\s*(\\d+)\\s*道"), 1);
            int difficulty = parseInt(group(t, "难度\\s*(\\d)"), 3);
            String kp = group(t, "关于「([^」]+)」");
            String desc = group(t, "满足以下要求的高等数学题：([^\\n]*)");
            String ref = group(t, "参考题：([^\\n]*)");
            for (int i = 0; i < Math.min(count, 20); i++) {
                String stem;
                if (ref != null) {
                    stem = shiftNumbers(ref, i + 1);
                    if (stem.equals(ref)) stem = ref + "（变式 " + (i + 1) + "）";
                } else {
                    String[] tp = template(seed(kp != null ? kp : desc != null ? desc : t) + i);
                    stem = (kp != null ? "【" + kp + "】" : desc != null ? "（" + shorten(desc, 30) + "）" : "") + tp[0];
                }
                String k = kp != null ? kp : guessKp(stem);
                out.add(full(stem, solve(stem), k, difficulty));
            }
        }
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        out.forEach(arr::add);
        root.add("questions", arr);
        return StubServer.GSON.toJson(root);
    }

    private static JsonObject full(String stem, String answer, String kp, int difficulty) {
        String[] h = hints(stem, kp);
        return question(stem, answer, solution(stem, answer), standard(stem, answer), h[0], h[1], difficulty, kp);
    }

    private static JsonObject question(String stem, String answer, String solution, String standard,
                                       String hint1, String hint2, int difficulty, String kp) {
        // Field names of ai/ParsedQuestion.kt. No newlines inside values: AiJson.parseQuestions first
        // doubles every backslash not followed by " / \\ u, which would turn a JSON \\n into a literal one.
        JsonObject q = new JsonObject();
        q.addProperty("stem", oneLine(stem));
        q.addProperty("answer", answer);
        q.addProperty("solution", oneLine(solution));
        q.addProperty("standard", oneLine(standard));
        q.addProperty("hint1", oneLine(hint1));
        q.addProperty("hint2", oneLine(hint2));
        q.addProperty("type", stem.matches("(?s).*证明.*") ? "proof" : stem.matches("(?s).*A[.、].*B[.、].*") ? "choice" : "calc");
        q.addProperty("difficulty", Math.max(1, Math.min(5, difficulty)));
        q.addProperty("chapter", "");
        q.addProperty("knowledgePoint", kp);
        return q;
    }

    /** Splits pasted text at "1." / "2、" style numbering, else at blank lines. */
    private static List<String> segment(String text) {
        List<String> parts = new ArrayList<>();
        String[] byNumber = text.split("(?m)^\\s*\\d+\\s*[.、．)）]\\s*");
        for (String p : byNumber.length > 1 ? byNumber : text.split("\\n\\s*\\n")) {
            if (!p.isBlank()) parts.add(p.trim());
        }
        return parts;
    }

    // ---------------------------------------------------------------- templates and solving

    /** A computable calculus question picked by [s]: {stem, method}. solve() recognises all three. */
    private static String[] template(int s) {
        int a = 2 + s % 7, b = 1 + (s / 7) % 5, c = 1 + (s / 35) % 3;
        return switch (s % 3) {
            case 0 -> new String[] {"求极限 $\\lim_{x \\to 0} \\frac{\\sin(" + a + "x)}{x}$ 的值。", "等价无穷小"};
            case 1 -> new String[] {"设 $f(x) = x^{" + (b + 1) + "}$，求 $f'(" + c + ")$ 的值。", "幂函数求导"};
            default -> new String[] {"计算定积分 $\\int_{0}^{" + c + "} (" + a + "x + " + b + ")\\,dx$。", "牛顿-莱布尼茨公式"};
        };
    }

    private static final Pattern LIM = Pattern.compile("\\\\lim_\\{x\\\\to0\\}\\\\frac\\{\\\\sin\\((\\d+)x\\)\\}\\{x\\}");
    private static final Pattern POW = Pattern.compile("f\\(x\\)=x\\^\\{(\\d+)\\}.*f'\\((-?\\d+)\\)");
    private static final Pattern INT = Pattern.compile("\\\\int_\\{0\\}\\^\\{(\\d+)\\}\\((\\d+)x\\+(\\d+)\\)");

    /** Final answer in plain LaTeX: a known template, else simple arithmetic, else a value derived from the text. */
    static String solve(String stem) {
        String s = stem.replaceAll("\\s+", "");
        try {
            Matcher m = LIM.matcher(s);
            if (m.find()) return m.group(1);
            m = POW.matcher(s);
            if (m.find()) {
                long n = Long.parseLong(m.group(1)), c = Long.parseLong(m.group(2));
                return Frac.of(n).mul(Frac.of(c).pow((int) n - 1)).latex();
            }
            m = INT.matcher(s);
            if (m.find()) {
                Frac c = Frac.of(Long.parseLong(m.group(1)));
                Frac a = Frac.of(Long.parseLong(m.group(2))), b = Frac.of(Long.parseLong(m.group(3)));
                return a.mul(c.pow(2)).div(Frac.of(2)).add(b.mul(c)).latex();
            }
        } catch (RuntimeException ignored) {
            // fall through to the other strategies
        }
        String ar = arithmetic(stem);
        return ar != null ? ar : String.valueOf(2 + Math.floorMod(stem.trim().hashCode(), 97));
    }

    /** Evaluates the longest simple arithmetic expression found in [text], or null. */
    static String arithmetic(String text) {
        String s = text.replace("$", " ").replace("\\times", "*").replace("\\cdot", "*").replace("\\div", "/")
            .replace("×", "*").replace("÷", "/").replace("\\left", "").replace("\\right", "")
            .replace("（", "(").replace("）", ")");
        String prev;
        do { prev = s; s = s.replaceAll("\\\\frac\\{([^{}]*)\\}\\{([^{}]*)\\}", "(($1)/($2))"); } while (!s.equals(prev));
        s = s.replace('{', '(').replace('}', ')');
        Matcher m = Pattern.compile("(?<![A-Za-z_^\\\\])-?[0-9(][0-9.()+\\-*/^ ]*").matcher(s);
        String best = null;
        Frac bestVal = null;
        while (m.find()) {
            String cand = m.group().trim().replaceAll("[+\\-*/^ ]+$", "");
            if (!cand.matches(".*[0-9)]\\s*[-+*/^]\\s*[-0-9(].*")) continue;
            if (best != null && cand.length() <= best.length()) continue;
            try {
                bestVal = new Parser(cand).parseAll();
                best = cand;
            } catch (RuntimeException ignored) {
                // not a complete expression
            }
        }
        return bestVal == null ? null : bestVal.latex();
    }

    /** Adds [k] to every integer in the reference stem, so a variant differs only in its numbers. */
    private static String shiftNumbers(String ref, int k) {
        Matcher m = Pattern.compile("(?<![\\d.])\\d+(?![\\d.])").matcher(ref);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {   // 0 and 1 stay, so "x \\to 0" or "x^{1}" keep their meaning
            long n = Long.parseLong(m.group());
            m.appendReplacement(sb, String.valueOf(n < 2 ? n : n + k));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------------------------------------------------------- text pieces

    private static String methodOf(String stem) {
        if (stem.contains("\\lim") || stem.contains("极限")) return "等价无穷小替换 $\\sin u \\sim u$";
        if (stem.contains("f'") || stem.contains("导")) return "幂函数求导公式 $(x^{n})' = n x^{n-1}$";
        if (stem.contains("\\int") || stem.contains("积分")) return "牛顿-莱布尼茨公式";
        return "按运算顺序逐项计算";
    }

    static String guessKp(String stem) {
        if (stem.contains("\\lim") || stem.contains("极限")) return "极限计算";
        if (stem.contains("f'") || stem.contains("导")) return "导数计算";
        if (stem.contains("\\int") || stem.contains("积分")) return "定积分计算";
        if (stem.contains("\\sum") || stem.contains("级数")) return "级数";
        return "综合计算";
    }

    private static String solution(String stem, String answer) {
        return "Step 1: 审题：" + shorten(stem, 60) + " Step 2: 这类题想到用" + methodOf(stem)
            + "，因为它能把式子化成可以直接计算的形式。 Step 3: 代入数据化简计算。 Step 4: 结论：结果为 $" + answer + "$。";
    }

    /** Exam-sheet version: one step per "；"-separated line (SolutionSteps splits on ；), no Step prefixes. */
    private static String standard(String stem, String answer) {
        return "由" + methodOf(stem) + "；代入计算得；原式 $= " + answer + "$。";
    }

    private static String oneLine(String s) { return s.replaceAll("\\s*\\n\\s*", " ").trim(); }

    /** {hint1, hint2}; a stem with （1）（2）… gets one paragraph per sub-question. */
    private static String[] hints(String stem, String kp) {
        List<String> labels = new ArrayList<>();
        Matcher m = Pattern.compile("[（(]\\s*(\\d+)\\s*[)）]").matcher(stem);
        while (m.find()) if (!labels.contains(m.group(1))) labels.add(m.group(1));
        String h1 = "从「" + kp + "」入手，想想" + methodOf(stem) + "是否适用。";
        String h2 = "关键步骤：先把「" + shorten(stem.replace("$", ""), 24) + "」化简，再代入计算。";
        if (labels.size() < 2) return new String[] {h1, h2};
        StringBuilder a = new StringBuilder(), b = new StringBuilder();
        for (String l : labels) {
            a.append(a.length() > 0 ? " " : "").append("（").append(l).append("）").append(h1);
            b.append(b.length() > 0 ? " " : "").append("（").append(l).append("）").append(h2);
        }
        return new String[] {a.toString(), b.toString()};
    }

    private static String worked(String stem) {
        String ans = solve(stem);
        return "**解答**\n\nStep 1：审题。题目是：" + shorten(stem, 80) + "\n\nStep 2：思路。使用" + methodOf(stem)
            + "。\n\nStep 3：计算。代入化简后得到结果 $" + ans + "$。\n\n所以最终答案为 $\\boxed{" + ans + "}$";
    }

    private static String followUp(String stem, String focus, String question) {
        String about = focus.isBlank() ? "这道题" : "「" + shorten(focus, 40) + "」";
        return "好的，我们来看" + about + "。\n你问的是：" + shorten(question, 60) + "\n这里用的是" + methodOf(stem)
            + "：先把式子化成能直接套公式的样子，再代入计算。每一步的依据就是这个公式本身，按它代入就能得到结果 $"
            + solve(stem) + "$。";
    }

    private static String diagram(String kind, String stem, String focus) {
        String plain = stem.replace("$", "");
        String topic = shorten(plain, 18), ans = solve(stem), method = methodOf(stem).replace("$", "");
        String body = switch (kind) {
            case "mindmap" -> "# " + guessKp(stem) + "\n## 题目\n- " + topic + "\n## 思路\n- " + method
                + (focus.isBlank() ? "" : "\n  - " + shorten(focus.trim(), 18)) + "\n## 结论\n- 答案 " + ans;
            case "flow" -> "[开始] 读题：" + topic + "\n-> 能直接套用公式吗?\n-是> " + shorten(method, 18)
                + "\n-否> 先化简再计算\n-> 代入计算得 " + ans + "\n[结束] 得到结果";
            case "plot" -> plot(focus + " " + plain);
            default -> "| 项目 | 内容 |\n| --- | --- |\n| 题目 | " + topic.replace("|", "/") + " |\n| 方法 | "
                + method + " |\n| 答案 | " + ans + " |";
        };
        return "```" + kind + "\n" + body + "\n```";
    }

    private static String plot(String text) {
        String f = group(text, "(?:y|f\\(x\\))\\s*=\\s*([^，,。；;$\\n]+)");
        f = f == null ? "x^{2}" : f.trim();
        StringBuilder pts = new StringBuilder();
        for (int x = 0; x <= 2 && f.matches("[0-9x+\\-*/^(){}. ]+"); x++) {
            String v = arithmetic(f.replace("x", "(" + x + ")") + " + 0");
            if (v != null && !v.contains("frac")) pts.append(pts.length() > 0 ? " | " : "").append(x).append(",").append(v);
        }
        return "curve: y = " + f + "\nrange: -5, 5" + (pts.length() > 0 ? "\npoints: " + pts : "") + "\ncaption: 函数 y = " + f;
    }

    // ---------------------------------------------------------------- string helpers

    private static String stemOf(String t) {
        for (String k : new String[] {"题目：", "题干：", "【题目】"}) if (t.contains(k)) return tail(t, k);
        return t.trim();
    }

    /** Text after 【name】 up to the next section or instruction paragraph. */
    private static String section(String t, String name) {
        int i = t.indexOf("【" + name + "】");
        if (i < 0) return "";
        int start = i + name.length() + 2, end = t.length();
        for (String stop : new String[] {"\n\n【", "\n\n要求", "\n\n严格", "\n\n注意"}) {
            int j = t.indexOf(stop, start);
            if (j >= 0 && j < end) end = j;
        }
        return t.substring(start, end).trim();
    }

    private static String between(String t, String from, String to) {
        String s = tail(t, from);
        int j = s.indexOf(to);
        return (j >= 0 ? s.substring(0, j) : s).trim();
    }

    private static String tail(String t, String from) {
        int i = t.lastIndexOf(from);
        return (i >= 0 ? t.substring(i + from.length()) : t).trim();
    }

    private static String group(String t, String regex) {
        Matcher m = Pattern.compile(regex).matcher(t);
        return m.find() ? m.group(1) : null;
    }

    private static int parseInt(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s); } catch (NumberFormatException e) { return dflt; }
    }

    private static int seed(String s) { return Math.floorMod(s.hashCode(), 1_000_003); }

    private static String shorten(String s, int n) {
        String one = s.trim().replaceAll("\\s+", " ");
        return one.length() <= n ? one : one.substring(0, n) + "…";
    }

    // ---------------------------------------------------------------- exact arithmetic

    record Frac(long num, long den) {
        static Frac of(long n) { return new Frac(n, 1); }

        static Frac make(long n, long d) {
            if (d == 0) throw new ArithmeticException("division by zero");
            if (d < 0) { n = Math.negateExact(n); d = -d; }
            long g = gcd(Math.abs(n), d);
            return new Frac(n / g, d / g);
        }

        private static long gcd(long a, long b) { return b == 0 ? Math.max(a, 1) : gcd(b, a % b); }

        Frac add(Frac o) { return make(Math.addExact(Math.multiplyExact(num, o.den), Math.multiplyExact(o.num, den)), Math.multiplyExact(den, o.den)); }
        Frac sub(Frac o) { return add(new Frac(-o.num, o.den)); }
        Frac mul(Frac o) { return make(Math.multiplyExact(num, o.num), Math.multiplyExact(den, o.den)); }
        Frac div(Frac o) { return make(Math.multiplyExact(num, o.den), Math.multiplyExact(den, o.num)); }

        Frac pow(int e) {
            if (Math.abs(e) > 62) throw new ArithmeticException("exponent too large");
            Frac r = of(1);
            for (int i = 0; i < Math.abs(e); i++) r = r.mul(this);
            return e < 0 ? of(1).div(r) : r;
        }

        String latex() {
            if (den == 1) return Long.toString(num);
            return (num < 0 ? "-" : "") + "\\frac{" + Math.abs(num) + "}{" + den + "}";
        }
    }

    /** expr := term (+|- term)*; term := power ((*|/|implicit) power)*; power := unary (^ power)?. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) { this.s = s.replace(" ", ""); }

        Frac parseAll() {
            Frac v = expr();
            if (i != s.length()) throw new IllegalArgumentException("trailing input");
            return v;
        }

        private Frac expr() {
            Frac v = term();
            while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                char op = s.charAt(i++);
                v = op == '+' ? v.add(term()) : v.sub(term());
            }
            return v;
        }

        private Frac term() {
            Frac v = power();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '*' || c == '/') { i++; v = c == '*' ? v.mul(power()) : v.div(power()); }
                else if (c == '(') v = v.mul(power());
                else break;
            }
            return v;
        }

        private Frac power() {
            Frac base = unary();
            if (i < s.length() && s.charAt(i) == '^') {
                i++;
                Frac e = power();
                if (e.den() != 1) throw new IllegalArgumentException("non-integer exponent");
                return base.pow((int) e.num());
            }
            return base;
        }

        private Frac unary() {
            if (i < s.length() && s.charAt(i) == '-') { i++; return unary().mul(Frac.of(-1)); }
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                Frac v = expr();
                if (i >= s.length() || s.charAt(i) != ')') throw new IllegalArgumentException("missing )");
                i++;
                return v;
            }
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
            if (start == i) throw new IllegalArgumentException("number expected");
            String n = s.substring(start, i);
            int dot = n.indexOf('.');
            if (dot < 0) return Frac.of(Long.parseLong(n));
            String digits = n.replace(".", "");
            return Frac.make(Long.parseLong(digits), (long) Math.pow(10, n.length() - dot - 1));
        }
    }
}
