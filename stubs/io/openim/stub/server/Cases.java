// Part of the stand-in for the app's business HTTP server (not available here): user feedback
// tickets and ban appeals, and the reviewers' queues for both.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Cases {
    static final String[] CATEGORIES = {"login", "message", "call", "media", "other"};
    static final String[] STATUSES = {"pending", "processing", "resolved"};
    static final int MAX_IMAGES = 3;
    static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;
    static final long APPEAL_NOTICE_MS = 30 * 60_000L;
    static final long APPEAL_SUBMISSION_MS = 2 * 3600_000L;

    /** An uploaded screenshot or appeal picture. */
    static final class Evidence {
        final String evidenceID = Maps.hex(12);
        final String contentType;
        final byte[] bytes;
        final long createdAt = System.currentTimeMillis();

        Evidence(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }

        Map<String, Object> json() {
            return Maps.of("evidenceID", evidenceID, "contentType", contentType, "size", bytes.length,
                    "createdAt", createdAt);
        }
    }

    /** What feedback tickets and appeals share: a review state machine. */
    abstract static class Case {
        final long seq;
        final String userID;
        final long createdAt = System.currentTimeMillis();
        long updatedAt = createdAt, version = 1;
        String status = "pending", processorUserID = "";
        final List<Evidence> evidence = new ArrayList<>();
        final List<Map<String, Object>> actions = new ArrayList<>();

        Case(long seq, String userID) {
            this.seq = seq;
            this.userID = userID;
        }

        abstract String id();
    }

    static final class Ticket extends Case {
        final String ticketID = Maps.hex(12);
        final String requestID, category, description;
        final long occurredAt;
        final Map<String, Object> metadata;
        Map<String, Object> supplement;

        Ticket(long seq, String userID, String requestID, String category, String description,
               long occurredAt, Map<String, Object> metadata) {
            super(seq, userID);
            this.requestID = requestID;
            this.category = category;
            this.description = description;
            this.occurredAt = occurredAt;
            this.metadata = metadata;
        }

        @Override String id() { return ticketID; }
    }

    static final class Appeal extends Case {
        final String appealID = Maps.hex(12);
        final String requestID, banID, contactEmail, explanation;
        final User.Ban ban;
        String result = "";

        Appeal(long seq, String userID, String requestID, User.Ban ban, String contactEmail, String explanation) {
            super(seq, userID);
            this.requestID = requestID;
            this.ban = ban;
            this.banID = ban.banID;
            this.contactEmail = contactEmail;
            this.explanation = explanation;
        }

        @Override String id() { return appealID; }
    }

    /** A ban notice handed to a refused login, or an appeal opened from the ban screen. */
    private static final class AppealSession {
        final String token = Maps.hex(16), userID, banID, scope, requestID = Maps.hex(16);
        final long expiresAt;

        AppealSession(String userID, String banID, String scope, long lifetime) {
            this.userID = userID;
            this.banID = banID;
            this.scope = scope;
            this.expiresAt = System.currentTimeMillis() + lifetime;
        }
    }

    private final StubServer server;
    private long nextSeq = 1;
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Appeal> appeals = new LinkedHashMap<>();
    private final Map<String, AppealSession> appealSessions = new HashMap<>();

    Cases(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes) {
        routes.put("feedback/create", this::createTicket);
        routes.put("feedback/mine", r -> {
            String user = r.user();
            return list(r, tickets, t -> t.userID.equals(user), t -> ticketView(t, false));
        });
        routes.put("feedback/get", r -> ticketDetail(ownTicket(r), false));
        routes.put("feedback/attachment/upload", this::uploadScreenshot);
        routes.put("feedback/attachment/get", r -> evidence(ownTicket(r), r.need("evidenceID")));
        routes.put("feedback/diagnostics/upload", this::uploadDiagnostics);
        String review = "customer_service/message_audit/feedback/";
        routes.put(review + "list", r -> {
            reviewer(r, Profiles.FEEDBACK_REVIEW);
            return list(r, tickets, t -> true, t -> ticketView(t, true));
        });
        routes.put(review + "get", r -> {
            reviewer(r, Profiles.FEEDBACK_REVIEW);
            return ticketDetail(find(tickets, r.need("ticketID"), "反馈不存在"), true);
        });
        routes.put(review + "process", this::processTicket);
        routes.put(review + "attachment/get", r -> {
            reviewer(r, Profiles.FEEDBACK_REVIEW);
            return evidence(find(tickets, r.need("ticketID"), "反馈不存在"), r.need("evidenceID"));
        });

        routes.put("account/appeal/capabilities", r -> Maps.of("enabled", true, "version", 1,
                "publicSubmissionVersion", 1, "identityVerificationRequired", false,
                "maxImages", MAX_IMAGES, "maxImageBytes", MAX_IMAGE_BYTES));
        routes.put("account/appeal/open", this::openAppeal);
        routes.put("account/appeal/mine", r -> Maps.of("appeal", appealOf(appealSession(r), false)));
        routes.put("account/appeal/submit", this::submitAppeal);
        routes.put("account/appeal/evidence", r -> {
            AppealSession session = appealSession(r);
            Appeal appeal = find(appeals, r.need("appealID"), "申诉不存在");
            if (!appeal.userID.equals(session.userID)) throw new ApiError(ApiError.NOT_FOUND, "申诉不存在");
            return evidence(appeal, r.need("evidenceID"));
        });
        String appealReview = "customer_service/message_audit/appeals/";
        routes.put(appealReview + "list", r -> {
            reviewer(r, Profiles.APPEAL_REVIEW);
            return list(r, appeals, a -> true, a -> appealView(a, true));
        });
        routes.put(appealReview + "get", r -> {
            reviewer(r, Profiles.APPEAL_REVIEW);
            return Maps.of("appeal", appealView(find(appeals, r.need("appealID"), "申诉不存在"), true));
        });
        routes.put(appealReview + "process", this::processAppeal);
        routes.put(appealReview + "evidence", r -> {
            reviewer(r, Profiles.APPEAL_REVIEW);
            return evidence(find(appeals, r.need("appealID"), "申诉不存在"), r.need("evidenceID"));
        });
    }

    // ---- shared ----

    private User reviewer(Req r, String scope) {
        User user = server.accounts.require(r.user());
        Profiles.demand(user, scope);
        return user;
    }

    private static <T extends Case> T find(Map<String, T> cases, String id, String missing) {
        T found = cases.get(id);
        if (found == null) throw new ApiError(ApiError.NOT_FOUND, missing);
        return found;
    }

    /** Newest first, filtered by {status}, paged by {before: nextCursor, limit}, with counts. */
    private static <T extends Case> Map<String, Object> list(Req r, Map<String, T> cases,
            java.util.function.Predicate<T> visible, Function<T, Map<String, Object>> view) {
        String status = r.str("status");
        String before = r.str("before");
        long limit = Math.max(1, Math.min(100, r.num("limit", 30)));
        long cursor;
        try {
            cursor = before.isEmpty() ? Long.MAX_VALUE : Long.parseLong(before);
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.ARGS, "分页位置无效");
        }
        Map<String, Object> counts = Maps.of("pending", 0L, "processing", 0L, "resolved", 0L);
        List<T> rows = new ArrayList<>();
        for (T c : cases.values()) {
            if (!visible.test(c)) continue;
            counts.merge(c.status, 1L, (a, b) -> (Long) a + (Long) b);
            if ((status.isEmpty() || status.equals(c.status)) && c.seq < cursor) rows.add(c);
        }
        rows.sort((a, b) -> Long.compare(b.seq, a.seq));
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < rows.size() && i < limit; i++) items.add(view.apply(rows.get(i)));
        boolean more = rows.size() > limit;
        return Maps.of("items", items, "hasMore", more,
                "nextCursor", more ? String.valueOf(rows.get((int) limit - 1).seq) : "", "counts", counts);
    }

    private static Req.Blob evidence(Case c, String evidenceID) {
        for (Evidence e : c.evidence) if (e.evidenceID.equals(evidenceID)) return new Req.Blob(e.contentType, e.bytes);
        throw new ApiError(ApiError.NOT_FOUND, "材料不存在");
    }

    /** PNG or JPEG of at most 2 MB; answers its type. */
    private static String imageType(byte[] bytes) {
        if (bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) throw new ApiError(ApiError.ARGS, "每张图片不得超过 2 MB");
        if (bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        throw new ApiError(ApiError.ARGS, "请选择 JPEG 或 PNG 图片");
    }

    private String nameOf(String userID) {
        User user = server.accounts.users.get(userID);
        return user == null ? "" : user.nickname;
    }

    /**
     * The review state machine: claim (pending → processing, by me), release (my processing →
     * pending), resolve (my processing → resolved), reply (mine, stays processing), takeover (only
     * when the processor has lost the review scope). The caller's version must be the current one.
     */
    private void step(Case c, User actor, String scope, String action, long version, String text) {
        if (version != c.version) throw new ApiError(ApiError.CONFLICT, "状态已变化，请刷新后重试");
        boolean mine = actor.userID.equals(c.processorUserID);
        switch (action) {
            case "claim":
                if (!"pending".equals(c.status)) throw new ApiError(ApiError.CONFLICT, "已被领取或已处理");
                c.status = "processing";
                c.processorUserID = actor.userID;
                break;
            case "release":
                if (!"processing".equals(c.status) || !mine) throw new ApiError(ApiError.CONFLICT, "只有处理人可以释放");
                c.status = "pending";
                c.processorUserID = "";
                break;
            case "reply":
            case "resolve":
                if (!"processing".equals(c.status) || !mine) throw new ApiError(ApiError.CONFLICT, "只有处理人可以操作");
                if (text.isEmpty()) throw new ApiError(ApiError.ARGS, "请填写回复或处理结果");
                if (text.codePointCount(0, text.length()) > 2000) throw new ApiError(ApiError.ARGS, "内容过长");
                if (action.equals("resolve")) c.status = "resolved";
                break;
            case "takeover":
                if (!"processing".equals(c.status) || mine) throw new ApiError(ApiError.CONFLICT, "当前无需接管");
                User holder = server.accounts.users.get(c.processorUserID);
                if (holder != null && Profiles.has(holder, scope)) {
                    throw new ApiError(ApiError.CONFLICT, "原处理人仍有审核权限，不能接管");
                }
                c.processorUserID = actor.userID;
                break;
            default:
                throw new ApiError(ApiError.ARGS, "未知操作 " + action);
        }
        c.version++;
        c.updatedAt = System.currentTimeMillis();
        c.actions.add(Maps.of("action", action, "actorUserID", actor.userID, "actorName", actor.nickname,
                "text", text, "result", text, "at", c.updatedAt));
    }

    // ---- feedback ----

    private Object createTicket(Req r) {
        User user = server.accounts.require(r.user());
        String requestID = r.need("requestID");
        for (Ticket t : tickets.values()) {
            if (t.userID.equals(user.userID) && t.requestID.equals(requestID)) {
                return Maps.of("ticket", ticketView(t, false), "diagnosticsVersion", 1, "duplicate", true);
            }
        }
        String category = r.need("category");
        if (!java.util.Arrays.asList(CATEGORIES).contains(category)) throw new ApiError(ApiError.ARGS, "问题分类无效");
        String description = r.str("description").trim();
        if (description.isEmpty() || description.indexOf(0) >= 0
                || description.codePointCount(0, description.length()) > 2000) {
            throw new ApiError(ApiError.ARGS, "请填写 1–2000 字说明");
        }
        long now = System.currentTimeMillis();
        long occurredAt = r.num("occurredAt", now);
        if (occurredAt > now + 5 * 60_000L) throw new ApiError(ApiError.ARGS, "发生时间不能晚于现在");
        Map<String, Object> metadata = r.map("metadata");
        Ticket ticket = new Ticket(nextSeq++, user.userID, requestID, category, description, occurredAt,
                metadata == null ? new LinkedHashMap<>() : Maps.cast(Maps.copy(metadata)));
        tickets.put(ticket.ticketID, ticket);
        return Maps.of("ticket", ticketView(ticket, false), "diagnosticsVersion", 1, "duplicate", false);
    }

    private Ticket ownTicket(Req r) {
        String user = r.user();
        Ticket ticket = find(tickets, r.need("ticketID"), "反馈不存在");
        if (!ticket.userID.equals(user)) throw new ApiError(ApiError.NOT_FOUND, "反馈不存在");
        return ticket;
    }

    private Object uploadScreenshot(Req r) {
        Ticket ticket = ownTicket(r);
        List<Req.Part> files = r.files("image");
        if (files.size() != 1) throw new ApiError(ApiError.ARGS, "请上传一张截图");
        if (ticket.evidence.size() >= MAX_IMAGES) throw new ApiError(ApiError.ARGS, "最多三张截图");
        if ("resolved".equals(ticket.status)) throw new ApiError(ApiError.CONFLICT, "反馈已处理，不能再补充截图");
        byte[] bytes = files.get(0).bytes;
        Evidence evidence = new Evidence(imageType(bytes), bytes);
        ticket.evidence.add(evidence);
        ticket.updatedAt = System.currentTimeMillis();
        return Maps.of("ticket", ticketView(ticket, false), "evidence", evidence.json());
    }

    /** The one diagnostics supplement of a ticket; a repeat of the same request is accepted. */
    private Object uploadDiagnostics(Req r) {
        Ticket ticket = ownTicket(r);
        if (!ticket.requestID.equals(r.need("requestID"))) throw new ApiError(ApiError.ARGS, "请求编号与反馈不符");
        Map<String, Object> supplement = r.map("supplement");
        if (supplement == null) throw new ApiError(ApiError.ARGS, "缺少参数 supplement");
        if (ticket.supplement == null) {
            ticket.supplement = Maps.cast(Maps.copy(supplement));
            ticket.supplement.put("receivedAt", System.currentTimeMillis());
        }
        return Maps.of("attached", true, "ticketID", ticket.ticketID);
    }

    private Object processTicket(Req r) {
        User actor = reviewer(r, Profiles.FEEDBACK_REVIEW);
        Ticket ticket = find(tickets, r.need("ticketID"), "反馈不存在");
        String requestID = r.str("requestID");
        for (Map<String, Object> done : ticket.actions) {
            if (!requestID.isEmpty() && requestID.equals(done.get("requestID"))) {
                return Maps.of("ticket", ticketView(ticket, true));
            }
        }
        step(ticket, actor, Profiles.FEEDBACK_REVIEW, r.need("action"), r.num("version", -1), r.str("text").trim());
        ticket.actions.get(ticket.actions.size() - 1).put("requestID", requestID);
        return Maps.of("ticket", ticketView(ticket, true));
    }

    private Map<String, Object> ticketDetail(Ticket ticket, boolean review) {
        List<Object> diagnostics = new ArrayList<>();
        if (ticket.supplement != null) {
            for (Object item : Maps.list(ticket.supplement, "events")) {
                if (!(item instanceof Map)) continue;
                Map<String, Object> event = Maps.cast(item);
                diagnostics.add(Maps.of("code", event.containsKey("code") ? Maps.str(event, "code")
                        : Maps.str(event, "kind"), "occurredAt", Maps.num(event, "at", 0)));
            }
        }
        Map<String, Object> answer = Maps.of("ticket", ticketView(ticket, review), "diagnostics", diagnostics);
        if (review) {
            // SDK logs go to the IM server (third/logs/upload); it keeps one log per user.
            List<String> lines = ImRoutes.uploadedLogs(ticket.userID);
            List<Object> logs = new ArrayList<>();
            if (lines != null && !lines.isEmpty()) {
                logs.add(Maps.of("logID", "sdk-" + ticket.userID, "lines", lines.size()));
            }
            answer.put("support", Maps.of("requestID", ticket.requestID, "sdkLogs", logs));
        }
        return answer;
    }

    private Map<String, Object> ticketView(Ticket t, boolean review) {
        List<Object> evidence = new ArrayList<>();
        for (Evidence e : t.evidence) evidence.add(e.json());
        List<Object> actions = new ArrayList<>();
        for (Map<String, Object> a : t.actions) {
            Map<String, Object> row = new LinkedHashMap<>(a);
            row.remove("requestID");
            row.remove("result");
            if (!review) row.remove("actorUserID");
            actions.add(row);
        }
        Map<String, Object> view = Maps.of("ticketID", t.ticketID, "userID", t.userID, "category", t.category,
                "description", t.description, "occurredAt", t.occurredAt, "createdAt", t.createdAt,
                "updatedAt", t.updatedAt, "status", t.status, "version", t.version,
                "processorName", nameOf(t.processorUserID), "metadata", t.metadata,
                "evidence", evidence, "actions", actions);
        if (review) {
            view.put("processorUserID", t.processorUserID);
            view.put("requestID", t.requestID);
            view.put("diagnosticSupplement", t.supplement);
            view.put("nickname", nameOf(t.userID));
        }
        return view;
    }

    // ---- appeals ----

    /** The envelope data of a login refused for a ban: a notice session to appeal with. */
    Map<String, Object> banNotice(User user) {
        AppealSession session = new AppealSession(user.userID, user.ban.banID, "account_appeal", APPEAL_NOTICE_MS);
        appealSessions.put(session.token, session);
        return sessionJson(session, user);
    }

    private Map<String, Object> sessionJson(AppealSession session, User user) {
        return Maps.of("userID", user.userID, "appealToken", session.token, "expiresAt", session.expiresAt,
                "scope", session.scope, "requestID", session.requestID,
                "ban", banJson(user.userID, user.ban), "notice", Maps.of("reason", user.ban.reason));
    }

    private static Map<String, Object> banJson(String userID, User.Ban ban) {
        return Maps.of("userID", userID, "blocked", true, "banID", ban.banID, "duration", "indefinite",
                "reason", ban.reason, "blockedAt", ban.blockedAt);
    }

    /** Opens an appeal for the account one selector names, if that account is banned. */
    private Object openAppeal(Req r) {
        User user = null;
        if (!r.str("userID").isEmpty()) user = server.accounts.users.get(r.str("userID").trim());
        else if (!r.str("phoneNumber").isEmpty()) user = server.accounts.find(r.str("phoneNumber"), r.str("areaCode"));
        else if (!r.str("identifier").isEmpty()) user = server.accounts.find(r.str("identifier"), r.str("areaCode"));
        else if (!r.str("account").isEmpty()) user = server.accounts.find(r.str("account"), null);
        else throw new ApiError(ApiError.ARGS, "请填写一个账号 ID 或手机号");
        if (user == null || user.ban == null) throw new ApiError(ApiError.NOT_FOUND, "该账号当前没有可申诉的封禁");
        AppealSession session = new AppealSession(user.userID, user.ban.banID, "account_appeal_submission",
                APPEAL_SUBMISSION_MS);
        appealSessions.put(session.token, session);
        return sessionJson(session, user);
    }

    /** The session of the X-Appeal-Token header, while it and its ban still stand. */
    private AppealSession appealSession(Req r) {
        String token = r.header("X-Appeal-Token");
        AppealSession session = token == null ? null : appealSessions.get(token);
        if (session == null) throw new ApiError(ApiError.TOKEN_UNKNOWN, "申诉回执无效，请重新打开申诉");
        User user = server.accounts.users.get(session.userID);
        if (session.expiresAt <= System.currentTimeMillis() || user == null || user.ban == null
                || !user.ban.banID.equals(session.banID)) {
            appealSessions.remove(token);
            throw new ApiError(ApiError.TOKEN_EXPIRED, "申诉回执已失效，请重新打开申诉");
        }
        return session;
    }

    private Appeal appealFor(String userID, String banID) {
        for (Appeal a : appeals.values()) if (a.userID.equals(userID) && a.banID.equals(banID)) return a;
        return null;
    }

    private Map<String, Object> appealOf(AppealSession session, boolean review) {
        Appeal appeal = appealFor(session.userID, session.banID);
        return appeal == null ? null : appealView(appeal, review);
    }

    /** One appeal per ban; resending the same requestID answers the appeal it made. */
    private Object submitAppeal(Req r) {
        AppealSession session = appealSession(r);
        String requestID = r.need("requestID");
        Appeal existing = appealFor(session.userID, session.banID);
        if (existing != null) {
            if (existing.requestID.equals(requestID)) return Maps.of("appeal", appealView(existing, false));
            throw new ApiError(ApiError.CONFLICT, "该封禁已提交过申诉，请查看进度");
        }
        String email = r.str("contactEmail").trim();
        String explanation = r.str("explanation").trim();
        List<Req.Part> images = r.files("images");
        if (email.length() > 254 || !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$") || explanation.isEmpty()
                || explanation.codePointCount(0, explanation.length()) > 500 || images.size() > MAX_IMAGES) {
            throw new ApiError(ApiError.ARGS, "请填写有效邮箱、1–500 字说明，最多选择三张图片");
        }
        List<Evidence> evidence = new ArrayList<>();
        for (Req.Part image : images) evidence.add(new Evidence(imageType(image.bytes), image.bytes));
        User user = server.accounts.require(session.userID);
        Appeal appeal = new Appeal(nextSeq++, user.userID, requestID, user.ban, email, explanation);
        appeal.evidence.addAll(evidence);
        appeals.put(appeal.appealID, appeal);
        return Maps.of("appeal", appealView(appeal, false));
    }

    private Object processAppeal(Req r) {
        User actor = reviewer(r, Profiles.APPEAL_REVIEW);
        Appeal appeal = find(appeals, r.need("appealID"), "申诉不存在");
        String action = r.need("action");
        if (action.equals("reply")) throw new ApiError(ApiError.ARGS, "申诉不支持回复");
        String result = r.str("result").trim();
        if (action.equals("resolve") && result.codePointCount(0, result.length()) > 500) {
            throw new ApiError(ApiError.ARGS, "处理结果不能超过 500 字");
        }
        step(appeal, actor, Profiles.APPEAL_REVIEW, action, r.num("version", -1),
                action.equals("resolve") ? result : "");
        if (action.equals("resolve")) appeal.result = result;
        return Maps.of("appeal", appealView(appeal, true));
    }

    private Map<String, Object> appealView(Appeal a, boolean review) {
        List<Object> evidence = new ArrayList<>();
        for (Evidence e : a.evidence) evidence.add(e.json());
        Map<String, Object> view = Maps.of("appealID", a.appealID, "userID", a.userID, "banID", a.banID,
                "status", a.status, "result", a.result, "contactEmail", a.contactEmail,
                "explanation", a.explanation, "evidence", evidence, "createdAt", a.createdAt,
                "updatedAt", a.updatedAt, "version", a.version, "submissionKind", "account_appeal_submission");
        if (review) {
            User user = server.accounts.users.get(a.userID);
            view.put("ban", banJson(a.userID, a.ban));
            view.put("banStillActive", user != null && user.ban != null && user.ban.banID.equals(a.banID));
            view.put("processorUserID", a.processorUserID);
            view.put("nickname", nameOf(a.userID));
            List<Object> actions = new ArrayList<>();
            for (Map<String, Object> action : a.actions) {
                actions.add(Maps.of("action", action.get("action"), "actorUserID", action.get("actorUserID"),
                        "result", action.get("result"), "at", action.get("at")));
            }
            view.put("actions", actions);
        }
        return view;
    }
}
