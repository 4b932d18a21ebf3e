/*
 * Stands in for the hospital's web services that the app calls and no machine here reaches: the HMS API
 * (https://203.0.113.10:8989/api/<name>/<name> and /API/HMSWebService/<name>) and the PHP services of
 * clinic-service.example, booking.example, partner.example and webservice.example (paths /ws/..., /anaesthesiapractice/...).
 * One program on the JDK's com.sun.net.httpserver, answering from an in-memory store seeded from stub-data.json
 * (class path). The app reaches it through the JVM property hms.server, which keeps paths and queries.
 */
package com.hms.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter D_MON_Y = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
    private static final DateTimeFormatter DAY_D_MON_Y = DateTimeFormatter.ofPattern("EEEE, dd-MMM-yyyy", Locale.US);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.US);
    /** History kinds: name in get<name>History / submit<name>History, label, required text field, stored fields. */
    private static final String[][] HISTORY = {
            {"FamilyMedical", "Family medical history", "ICDDescription", "HistoryID", "ICDCMCode", "ICDDescription",
                    "HistoryNote", "hasFather", "hasMother", "hasSibling", "hasGrandParent", "hasSpouse", "hasChild", "hasOther"},
            {"Medical", "Medical history", "ICDDescription", "HistoryID", "LastModifiedOn", "isActive", "ICDCMCode",
                    "ICDDescription", "MedicalNote", "HistorySeqNo"},
            {"Surgical", "Surgical history", "ProcedureDescription", "HistoryID", "LastModifiedOn", "isActive",
                    "SNOMEDConceptCode", "ProcedureDescription", "MedicalNote", "HistorySeqNo"},
            {"Medication", "Medication history", "DrugDescription", "HistoryID", "LastModifiedOn", "isActive", "SincePeriod",
                    "SincePeriodUnit", "DrugTID", "DrugDescription", "MedicalNote", "BrandName", "DrugRoute", "DoseForm", "DrugStrength"},
            {"Complaint", "Complaints", "ICDDescription", "HistoryID", "ICDCMCode", "ICDDescription", "ComplaintNote"}};

    private interface Call { Object run(Map<String, String> p, String mobile) throws Exception; }

    /** A refused request: its message goes back as Status "false" (HMS API) or "ERROR" (php services). */
    private static final class Fail extends Exception { Fail(String message) { super(message); } }

    private final Map<String, Call> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject seed;
    private final String hospitalID;
    private final JSONArray patients, visits = new JSONArray(), bookings = new JSONArray();
    private final Map<String, JSONObject> users = new HashMap<>(), exams = new HashMap<>(), partnerPatients = new HashMap<>(),
            tokens = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>(), sessions = new HashMap<>();
    private final Map<String, List<String>> links = new HashMap<>();
    private final Map<String, JSONArray> histories = new HashMap<>();
    /** Paths whose replies wait while they are held here, as on a slow network (set by tests). */
    public final Set<String> held = ConcurrentHashMap.newKeySet();
    private int nextPatientID = 1, nextVisitID = 5001, nextCaseID = 7001, nextHistoryID = 1, nextBookingID = 1;
    private final ExecutorService pool;
    private final HttpServer server;

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.port());
        System.out.flush();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private StubServer(int port) throws Exception {
        InputStream in = StubServer.class.getResourceAsStream("/stub-data.json");
        if (in == null) throw new IOException("stub-data.json not on the class path");
        seed = new JSONObject(read(in));
        hospitalID = seed.getJSONObject("Hospital").getString("HospitalIDP");
        patients = seed.getJSONArray("Patients");
        for (JSONObject pt : objects(patients)) nextPatientID = Math.max(nextPatientID, Integer.parseInt(pt.getString("PatientID")) + 1);
        for (JSONObject u : objects(seed.getJSONArray("AppUsers"))) {
            users.put(u.getString("Mobile"), u);
            JSONArray uhids = u.getJSONArray("LinkedUHIDs");
            for (int i = 0; i < uhids.length(); i++) linked(u.getString("Mobile")).add(find(patients, "UHID", uhids.getString(i)).getString("PatientID"));
        }
        LocalDate today = LocalDate.now();
        for (JSONObject v : objects(seed.getJSONArray("Visits"))) {
            JSONObject visit = addVisit(v.getString("PatientID"), v.getString("DoctorID"), today.plusDays(v.getInt("DayOffset")),
                    v.getString("ApptTime"), v.getString("VisitTypeID"), v.getString("VisitStatusID"), "");
            if (v.has("Exam")) exams.put(visit.getString("PatientVisitID"), v.getJSONObject("Exam")
                    .put("PatientID", visit.getString("PatientID")).put("PatientCaseID", visit.getString("PatientCaseID"))
                    .put("PatientVisitID", visit.getString("PatientVisitID")));
        }
        routes();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8", out;
        try {
            String path = ex.getRequestURI().getPath();
            while (held.contains(path)) Thread.sleep(10);
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String body = read(ex.getRequestBody());
            if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json")) form(body, p);
            Object r;
            synchronized (this) {
                r = call(path, p);
            }
            if (r == null) {
                code = 404;
                r = reply(false, "Not found: " + path, null);
            }
            if (r instanceof String) type = "text/html; charset=utf-8";
            out = r instanceof String ? (String) r : json(r);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"Status\":\"false\",\"Message\":\"Server error\",\"Data\":[]}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object call(String path, Map<String, String> p) throws Exception {
        Call c = routes.get(path);
        if (c == null) return null;
        String mobile = sessions.get(v(p, "AppSession"));
        try {
            if ((path.startsWith("/api/") || path.startsWith("/API/")) && mobile == null && !open.contains(path)) throw new Fail("Invalid session");
            return c.run(p, mobile);
        } catch (Fail f) {
            return reply(false, f.getMessage(), null);
        }
    }

    private void api(String name, Call c) { routes.put("/api/" + name + "/" + name, c); }

    private void hms(String name, Call c) { routes.put("/API/HMSWebService/" + name, c); }

    /** A php service: refusals answer Status "ERROR". */
    private void php(String path, Call c) {
        routes.put(path, (p, m) -> {
            try {
                return c.run(p, m);
            } catch (Fail f) {
                return phpReply(false, f.getMessage(), new JSONArray());
            }
        });
    }

    // ---------------------------------------------------------------- endpoints

    private void routes() {
        api("requestOTP", (p, m) -> {
            String mobile = v(p, "Mobile");
            if (!mobile.matches("\\d{10}")) throw new Fail("Enter a valid 10 digit mobile number");
            String otp = String.valueOf(1000 + random.nextInt(9000));
            otps.put(mobile, otp);
            return reply(true, "OTP sent to " + mobile, arr(obj("Mobile", mobile, "OTPcode", otp)));
        });
        api("verifyOTP", (p, m) -> {
            String mobile = v(p, "Mobile");
            if (!otps.containsKey(mobile) || !otps.get(mobile).equals(v(p, "OTPcode"))) throw new Fail("Invalid OTP");
            otps.remove(mobile);
            String session = UUID.randomUUID().toString();
            sessions.put(session, mobile);
            JSONObject u = users.get(mobile);
            return reply(true, "OTP verified", arr(obj("AppSessionID", session, "Mobile", mobile,
                    "needUserRegistration", u == null ? "True" : "False", "UserName", u == null ? "" : u.getString("UserName"))));
        });
        open.add("/api/requestOTP/requestOTP");
        open.add("/api/verifyOTP/verifyOTP");
        api("registerAppUser", (p, m) -> {
            if (!m.equals(v(p, "Mobile"))) throw new Fail("Mobile number does not match the session");
            String name = need(p, "UserName", "Name"), age = v(p, "Age"), gender = v(p, "Gender");
            if (!age.matches("\\d{0,3}")) throw new Fail("Invalid age");
            if (!gender.matches("[MF]?")) throw new Fail("Invalid gender");
            boolean known = users.containsKey(m);
            users.put(m, obj("Mobile", m, "UserName", name, "Town", v(p, "Town"), "Gender", gender, "Age", age));
            return reply(true, known ? "Profile updated successfully" : "Profile registered successfully", arr(users.get(m)));
        });
        api("getUHIDListLinkedToMobile", (p, m) -> {
            JSONArray d = new JSONArray();
            for (String id : linked(m)) d.put(uhidRow(patient(id)));
            if (d.length() == 0) return reply(true, "No UHID linked to this mobile", arr(obj("PatientID", "0", "PersonName", "", "UHID", "")));
            return reply(true, d.length() + " UHID(s) linked to this mobile", d);
        });
        api("linkUHID", (p, m) -> {
            JSONObject pt = find(patients, "UHID", need(p, "UHID", "UHID"));
            if (pt == null) throw new Fail("UHID not found");
            if (linked(m).contains(pt.getString("PatientID"))) throw new Fail("UHID " + pt.getString("UHID") + " is already linked to this mobile");
            linked(m).add(pt.getString("PatientID"));
            return reply(true, "UHID " + pt.getString("UHID") + " linked successfully", arr(uhidRow(pt)));
        });
        api("getAppointmentList", (p, m) -> {
            JSONObject pt = patient(v(p, "PatientID"));
            if (pt == null) throw new Fail("Patient not found");
            List<JSONObject> list = visitsWhere(null, pt.getString("PatientID"), null, false);
            JSONArray d = new JSONArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                JSONObject v = list.get(i);
                d.put(obj("ApptDate", DAY_D_MON_Y.format(day(v)), "ApptTime", v.getString("ApptTime"), "PatientVisitID",
                        v.getString("PatientVisitID"), "PatientCaseID", v.getString("PatientCaseID"), "DoctorName", doctorName(v),
                        "VisitStatus", status(v).getString("VisitStatus")));
            }
            return reply(true, d.length() + " appointment(s) of " + name(pt), d);
        });
        api("getPrescription", (p, m) -> {
            JSONObject visit = visit(p), exam = exams.get(visit.getString("PatientVisitID"));
            if (exam == null) return reply(true, "No prescription for this visit", new JSONArray());
            return reply(true, "Prescription of visit " + visit.getString("PatientVisitID"), arr(obj("HTMLText4Display", html(visit, exam))));
        });

        hms("getAppointmentList", (p, m) -> {
            LocalDate day = date(need(p, "ApptDate", "ApptDate"));
            JSONArray d = new JSONArray();
            for (JSONObject v : visitsWhere(day, v(p, "PatientID"), v(p, "DoctorID"), "true".equalsIgnoreCase(v(p, "ShowActiveQueue")))) {
                JSONObject pt = patient(v.getString("PatientID")), st = status(v);
                d.put(obj("PatientName", name(pt), "UHID", pt.getString("UHID"), "DoctorName", doctorName(v), "ApptTime", v.getString("ApptTime"),
                        "VisitStatus", st.getString("VisitStatus"), "StatusColorCode", st.getString("StatusColorCode"),
                        "PatientProfileImagePath", "", "PatientID", pt.getString("PatientID"), "PatientVisitID", v.getString("PatientVisitID"),
                        "PatientCaseID", v.getString("PatientCaseID")));
            }
            if (d.length() == 0) return reply(true, "No appointments on " + D_MON_Y.format(day), arr(obj("PatientID", "-1", "PatientName", "",
                    "DoctorName", "", "VisitStatus", "", "StatusColorCode", "", "PatientProfileImagePath", "", "PatientVisitID", "", "PatientCaseID", "")));
            return reply(true, d.length() + " appointment(s) on " + D_MON_Y.format(day), d);
        });
        hms("getDoctorList4Mobile", list("Doctors"));
        hms("getVisitTypeList4Mobile", list("VisitTypes"));
        hms("getVisitStatusList4Mobile", list("VisitStatuses"));
        hms("getTimePeriodUnitList", list("TimePeriodUnits"));
        hms("getYesNoList4OP", list("YesNo"));
        hms("getDistanceSnellenAcuityID4OP", list("DistanceAcuity"));
        hms("getNearSnellenAcuityID4OP", list("NearAcuity"));
        hms("getDilationStatusIDList4Start", list("DilationStart"));
        hms("getDilationStatusID2List4End", list("DilationEnd"));
        hms("searchICDCMMaster", search("ICDCM", "ICDDescription", "ICDCMCode"));
        hms("searchSNOMEDProcedureMaster", search("SNOMEDProcedures", "ProcedureDescription", "SNOMEDConceptCode"));
        hms("searchDrugMaster", search("Drugs", "DrugName", "BrandName"));
        hms("getPatientList4Mobile", (p, m) -> {
            JSONArray d = new JSONArray();
            for (JSONObject pt : matches(patients, v(p, "Param"), "FirstName", "MiddleName", "LastName", "MobileNo", "UHID")) d.put(patientRow(pt));
            return reply(true, d.length() + " patient(s) found", d);
        });
        hms("OPDRegistrationOnMobile", (p, m) -> {
            JSONObject doctor = find(seed.getJSONArray("Doctors"), "RecordID", v(p, "DoctorID"));
            if (doctor == null) throw new Fail("Doctor not found");
            if (find(seed.getJSONArray("VisitTypes"), "VisitTypeID", v(p, "VisitTypeID")) == null) throw new Fail("Visit type not found");
            LocalDate day = date(need(p, "AppDate", "Appointment date"));
            String time = need(p, "AppTime", "Appointment time");
            if (!time.matches("\\d{1,2}:\\d{2}")) throw new Fail("Invalid appointment time");
            JSONObject pt = "0".equals(v(p, "PatientID")) ? newPatient(p) : patient(v(p, "PatientID"));
            if (pt == null) throw new Fail("Patient not found");
            JSONObject visit = addVisit(pt.getString("PatientID"), v(p, "DoctorID"), day, (time.length() < 5 ? "0" : "") + time,
                    v(p, "VisitTypeID"), seed.getJSONArray("VisitStatuses").getJSONObject(0).getString("VisitStatusID"), "");
            return reply(true, "Appointment registered for " + name(pt) + " on " + DMY.format(day), arr(obj("PatientID", pt.getString("PatientID"),
                    "UHID", pt.getString("UHID"), "PatientVisitID", visit.getString("PatientVisitID"), "PatientCaseID", visit.getString("PatientCaseID"))));
        });
        for (String[] kind : HISTORY) {
            hms("get" + kind[0] + "History", (p, m) -> {
                JSONArray d = histories.get(kind[0] + visit(p).getString("PatientVisitID"));
                return reply(true, kind[1] + ": " + (d == null ? 0 : d.length()) + " record(s)", copy(d == null ? new JSONArray() : d));
            });
            hms("submit" + kind[0] + "History", (p, m) -> submitHistory(kind, visit(p), v(p, "jsonarray")));
        }
        hms("submitOptumExam", (p, m) -> {
            JSONObject visit = visit(p), exam = new JSONObject();
            for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().equals("AppSession")) exam.put(e.getKey(), e.getValue());
            exams.put(visit.getString("PatientVisitID"), exam);
            return reply(true, "Prescription details saved", new JSONArray());
        });
        hms("getPreventiveHealthOpthalmologyHistory4Pre", (p, m) -> {
            JSONObject exam = exams.get(visit(p).getString("PatientVisitID"));
            return exam == null ? reply(true, "No examination recorded for this visit", new JSONArray())
                    : reply(true, "Examination of visit " + exam.getString("PatientVisitID"), arr(new JSONObject(exam.toString())));
        });

        php("/ws/video_list.php", (p, m) -> {
            hospital(getjson(p).optString("HospitalIDP", hospitalID));
            JSONArray d = new JSONArray();
            for (JSONObject v : objects(seed.getJSONArray("Videos"))) {
                String url = v.getString("VideoURL");
                d.put(obj("VideoID", url.substring(url.indexOf("v=") + 2), "VideoTitle", v.getString("VideoTitle"),
                        "VideoDescription", v.getString("VideoDescription"), "VideoURL", url));
            }
            return phpReply(true, d.length() + " video(s)", d);
        });
        php("/ws/take_appoinment.php", (p, m) -> {
            hospital(getjson(p).optString("HospitalIDP", hospitalID));
            JSONArray d = new JSONArray();
            for (JSONObject doc : objects(seed.getJSONArray("Doctors"))) d.put(obj("DoctorName", doc.getString("DisplayName"),
                    "FromTime", doc.getString("FromTime"), "ToTime", doc.getString("ToTime")));
            return phpReply(true, d.length() + " doctor(s) available", arr(obj("dataArray", d)));
        });
        php("/ws/add_appoinment.php", (p, m) -> book(getjson(p)));
        routes.put("/ws/add_patient.php", (p, m) -> {
            String id = need(p, "PatientID", "PatientID");
            need(p, "FirstName", "First name");
            hospital(p.containsKey("HospitalIDP") ? v(p, "HospitalIDP") : hospitalID);
            JSONObject r = new JSONObject();
            for (Map.Entry<String, String> e : p.entrySet()) r.put(e.getKey(), e.getValue());
            partnerPatients.put(id, r);
            return reply(true, "Patient " + id + " saved", arr(obj("PatientID", id)));
        });
        php("/anaesthesiapractice/ws/netralay/update_user_token_netralaya.php", (p, m) -> {
            String id = need(p, "id", "id"), token = need(p, "t", "Token");
            hospital(p.containsKey("hid") ? v(p, "hid") : hospitalID);
            tokens.put(id, obj("t", token, "ttype", v(p, "ttype"), "id", id, "macid", v(p, "macid"), "atype", v(p, "atype"), "hid", v(p, "hid")));
            return phpReply(true, "Token saved", new JSONArray());
        });
        routes.put("/ws/notify.html", (p, m) -> {
            StringBuilder b = new StringBuilder("<html><head><title>Notifications</title></head><body><h2>")
                    .append(clean(seed.getJSONObject("Hospital").getString("Name"))).append("</h2><p>No new notifications on ")
                    .append(D_MON_Y.format(LocalDate.now())).append(".</p><h3>OPD hours</h3><ul>");
            for (JSONObject doc : objects(seed.getJSONArray("Doctors"))) b.append("<li>").append(clean(doc.getString("DisplayName")))
                    .append(": ").append(doc.getString("FromTime")).append(" - ").append(doc.getString("ToTime")).append("</li>");
            return b.append("</ul></body></html>").toString();
        });
    }

    private Call list(String key) {
        return (p, m) -> reply(true, seed.getJSONArray(key).length() + " record(s)", copy(seed.getJSONArray(key)));
    }

    private Call search(String key, String... fields) {
        return (p, m) -> {
            JSONArray d = new JSONArray();
            for (JSONObject o : matches(seed.getJSONArray(key), v(p, "Text4Search"), fields)) d.put(new JSONObject(o.toString()));
            return reply(true, d.length() + " match(es)", d);
        };
    }

    private JSONObject submitHistory(String[] kind, JSONObject visit, String text) throws Exception {
        JSONArray in;
        try {
            in = new JSONArray(text);
        } catch (JSONException e) {
            throw new Fail("jsonarray must be a JSON array");
        }
        String key = kind[0] + visit.getString("PatientVisitID");
        Set<String> oldIDs = new HashSet<>();
        for (JSONObject o : objects(histories.containsKey(key) ? histories.get(key) : new JSONArray())) oldIDs.add(o.getString("HistoryID"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject item = in.optJSONObject(i), r = new JSONObject();
            if (item == null || item.optString(kind[2]).trim().isEmpty()) throw new Fail("Row " + (i + 1) + ": " + kind[2] + " is required");
            for (int j = 3; j < kind.length; j++) r.put(kind[j], item.optString(kind[j], kind[j].equals("isActive") ? "true" : ""));
            if (!oldIDs.contains(r.getString("HistoryID"))) r.put("HistoryID", String.valueOf(nextHistoryID++));
            if (r.has("LastModifiedOn")) r.put("LastModifiedOn", STAMP.format(LocalDateTime.now()));
            if (r.has("HistorySeqNo") && r.getString("HistorySeqNo").isEmpty()) r.put("HistorySeqNo", String.valueOf(i + 1));
            out.put(r);
        }
        histories.put(key, out);
        return reply(true, kind[1] + " saved (" + out.length() + " record(s))", copy(out));
    }

    private JSONObject book(JSONObject j) throws Exception {
        hospital(j.optString("HospitalIDP", hospitalID));
        LocalDate day = date(need(j, "AppoinmentDate", "Appointment date"));
        if (day.isBefore(LocalDate.now())) throw new Fail("Appointment date is in the past");
        JSONObject doctor = find(seed.getJSONArray("Doctors"), "DisplayName", need(j, "DoctorName", "Doctor"));
        if (doctor == null) throw new Fail("Doctor not found");
        String what = need(j, "AppoinmentFor", "Appointment for"), remarks = need(j, "Remarks", "Remarks"),
                name = need(j, "PatientName", "Name"), mobile = need(j, "PatientMobileNo", "Mobile no.");
        if (!mobile.matches("\\d{10}")) throw new Fail("Enter a valid 10 digit mobile number");
        JSONObject booking = obj("BookingID", String.valueOf(nextBookingID++), "AppoinmentDate", DMY.format(day), "DoctorName",
                doctor.getString("DisplayName"), "AppoinmentFor", what, "Remarks", remarks, "PatientName", name, "PatientMobileNo", mobile);
        JSONObject pt = null;
        for (JSONObject o : objects(patients)) {
            if (!mobile.equals(o.getString("MobileNo"))) continue;
            if (pt == null || name(o).toLowerCase().contains(name.toLowerCase())) pt = o;
        }
        if (pt != null) booking.put("PatientVisitID", addVisit(pt.getString("PatientID"), doctor.getString("RecordID"), day,
                doctor.getString("FromTime"), seed.getJSONArray("VisitTypes").getJSONObject(0).getString("VisitTypeID"),
                seed.getJSONArray("VisitStatuses").getJSONObject(0).getString("VisitStatusID"), what + ": " + remarks).getString("PatientVisitID"));
        bookings.put(booking);
        return phpReply(true, "Appointment booked with " + doctor.getString("DisplayName") + " on " + DMY.format(day), arr(booking));
    }

    // ---------------------------------------------------------------- store helpers

    private JSONObject newPatient(Map<String, String> p) throws Exception {
        String first = need(p, "FirstName", "First name"), last = need(p, "LastName", "Last name"), birth = v(p, "BirthDate");
        if (!v(p, "Gender").matches("[MF]")) throw new Fail("Gender must be M or F");
        if (v(p, "Age").isEmpty() && birth.isEmpty()) throw new Fail("Either Age or BirthDate is required");
        if (!v(p, "Age").matches("\\d{0,3}")) throw new Fail("Invalid age");
        String id = String.valueOf(nextPatientID++);
        JSONObject pt = obj("PatientID", id, "UHID", "NP-" + id, "FirstName", first, "MiddleName", v(p, "MiddleName"), "LastName", last,
                "MobileNo", v(p, "Mobile"), "ContactEmail", v(p, "Email"), "Gender", v(p, "Gender"),
                "BirthDatetime", birth.isEmpty() ? "" : DMY.format(date(birth)), "AgeYear", v(p, "Age"),
                "AddressLine1", v(p, "Address"), "AddressLine2", "", "TownName", need(p, "City", "City"));
        patients.put(pt);
        return pt;
    }

    private JSONObject addVisit(String patientID, String doctorID, LocalDate day, String time, String typeID, String statusID,
                                String remarks) throws JSONException {
        JSONObject v = obj("PatientVisitID", String.valueOf(nextVisitID++), "PatientCaseID", String.valueOf(nextCaseID++),
                "PatientID", patientID, "DoctorID", doctorID, "ApptDate", day.toString(), "ApptTime", time, "VisitTypeID", typeID,
                "VisitStatusID", statusID, "Remarks", remarks);
        visits.put(v);
        return v;
    }

    /** Visits by date and time; a null day or an empty/"0" id means any. */
    private List<JSONObject> visitsWhere(LocalDate day, String patientID, String doctorID, boolean activeOnly) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject v : objects(visits)) {
            if ((day == null || day.equals(day(v))) && any(patientID, v.getString("PatientID")) && any(doctorID, v.getString("DoctorID"))
                    && (!activeOnly || "true".equals(status(v).getString("Active")))) r.add(v);
        }
        r.sort(Comparator.comparing(v -> v.optString("ApptDate") + v.optString("ApptTime")));
        return r;
    }

    private static boolean any(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals("0") || wanted.equals(value);
    }

    /** The visit named by PatientVisitID (and owned by PatientID when given). */
    private JSONObject visit(Map<String, String> p) throws Exception {
        JSONObject v = find(visits, "PatientVisitID", v(p, "PatientVisitID"));
        if (v == null) throw new Fail("Visit not found");
        if (!v(p, "PatientID").isEmpty() && !v(p, "PatientID").equals(v.getString("PatientID"))) throw new Fail("Visit does not belong to this patient");
        return v;
    }

    private JSONObject patient(String id) throws JSONException { return find(patients, "PatientID", id); }

    private JSONObject status(JSONObject visit) throws JSONException {
        return find(seed.getJSONArray("VisitStatuses"), "VisitStatusID", visit.getString("VisitStatusID"));
    }

    private String doctorName(JSONObject visit) throws JSONException {
        return find(seed.getJSONArray("Doctors"), "RecordID", visit.getString("DoctorID")).getString("DisplayName");
    }

    private static LocalDate day(JSONObject visit) throws JSONException { return LocalDate.parse(visit.getString("ApptDate")); }

    private List<String> linked(String mobile) {
        if (!links.containsKey(mobile)) links.put(mobile, new ArrayList<String>());
        return links.get(mobile);
    }

    private JSONObject uhidRow(JSONObject pt) throws JSONException {
        return obj("PatientID", pt.getString("PatientID"), "PersonName", name(pt), "UHID", pt.getString("UHID"));
    }

    private JSONObject patientRow(JSONObject pt) throws JSONException {
        return new JSONObject(pt.toString()).put("PatientNameLongDisplay", name(pt) + " (" + pt.getString("UHID") + ") " + pt.getString("MobileNo"));
    }

    private static String name(JSONObject pt) {
        StringBuilder b = new StringBuilder();
        for (String k : new String[]{"FirstName", "MiddleName", "LastName"}) {
            String s = pt.optString(k).trim();
            if (!s.isEmpty()) b.append(b.length() > 0 ? " " : "").append(s);
        }
        return b.toString();
    }

    private void hospital(String id) throws Fail {
        if (!hospitalID.equals(id)) throw new Fail("Unknown hospital " + id);
    }

    /** The visit's stored exam as an HTML table; no double quotes, braces or brackets (the app strips them). */
    private String html(JSONObject visit, JSONObject exam) throws Exception {
        JSONObject pt = patient(visit.getString("PatientID"));
        StringBuilder b = new StringBuilder("<html><body><h3>").append(clean(seed.getJSONObject("Hospital").getString("Name")))
                .append("</h3><p>Patient: ").append(clean(name(pt))).append(" - UHID ").append(clean(pt.getString("UHID")))
                .append("<br>Doctor: ").append(clean(doctorName(visit))).append("<br>Date: ").append(D_MON_Y.format(day(visit)))
                .append("</p><table border=\"1\" cellpadding=\"4\" cellspacing=\"0\"><tr><th>Finding</th><th>Value</th></tr>");
        for (Iterator<String> it = exam.keys(); it.hasNext(); ) {
            String k = it.next(), val = exam.optString(k).trim();
            if (k.startsWith("Patient") || val.isEmpty() || val.equalsIgnoreCase("false")) continue;
            b.append("<tr><td>").append(clean(k)).append("</td><td>").append(clean(shown(k, val))).append("</td></tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    /** An exam value as its option list shows it. */
    private String shown(String k, String v) throws JSONException {
        if (k.endsWith("SnellenAcuityID") && !k.startsWith("is"))
            return label(k.startsWith("N") ? "NearAcuity" : "DistanceAcuity", "SnellenAcuityID", "SnellenAcuityValue", v);
        if (k.equals("DilationStatusID")) return label("DilationStart", "RecordValue", "RecordText", v);
        if (k.equals("DilationStatusID2")) return label("DilationEnd", "RecordValue", "RecordText", v);
        if (k.matches("(OD|OS|Up|Down)(PL|PR|HM|CF)2?")) return label("YesNo", "RecordValue", "DisplayValue", v);
        return v;
    }

    private String label(String list, String idKey, String textKey, String id) throws JSONException {
        JSONObject o = find(seed.getJSONArray(list), idKey, id);
        return o == null ? id : o.getString(textKey);
    }

    private static String clean(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\"{}[]\\".indexOf(c) >= 0 || c < ' ' || c == '\u2028' || c == '\u2029') b.append(' ');
            else if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else b.append(c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- JSON and parameter helpers

    private static JSONObject reply(boolean ok, String message, JSONArray data) throws JSONException {
        return obj("Status", ok ? "true" : "false", "Message", message, "Data", data == null ? new JSONArray() : data);
    }

    private static JSONObject phpReply(boolean ok, String message, JSONArray data) throws JSONException {
        return obj("Status", ok ? "OK" : "ERROR", "Message", message,
                "Data", Base64.getEncoder().encodeToString(json(data).getBytes(StandardCharsets.UTF_8)));
    }

    /** org.json writes "/" as "\/"; both are valid JSON, the plain form keeps URLs and HTML readable. */
    private static String json(Object o) { return o.toString().replace("\\/", "/"); }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONArray arr(JSONObject... items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }

    private static JSONArray copy(JSONArray a) throws JSONException { return new JSONArray(a.toString()); }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) r.add(a.getJSONObject(i));
        return r;
    }

    /** First item whose field equals the value (trimmed, any case). */
    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (JSONObject o : objects(a)) if (o.optString(key).equalsIgnoreCase(value.trim())) return o;
        return null;
    }

    /** Items where any of the fields contains the text (any case); none for a blank text. */
    private static List<JSONObject> matches(JSONArray a, String text, String... keys) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return r;
        for (JSONObject o : objects(a)) {
            for (String k : keys) {
                if (o.optString(k).toLowerCase(Locale.ROOT).contains(t)) {
                    r.add(o);
                    break;
                }
            }
        }
        return r;
    }

    private static LocalDate date(String s) throws Fail {
        for (String f : new String[]{"dd-MMM-yyyy", "dd-MM-yyyy"}) {
            try {
                return LocalDate.parse(s.trim(), new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(f).toFormatter(Locale.US));
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        throw new Fail("Invalid date " + s);
    }

    private static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null ? "" : s.trim();
    }

    private static String need(Map<String, String> p, String key, String label) throws Fail {
        if (v(p, key).isEmpty()) throw new Fail(label + " is required");
        return v(p, key);
    }

    private static String need(JSONObject j, String key, String label) throws Fail {
        if (j.optString(key).trim().isEmpty()) throw new Fail(label + " is required");
        return j.optString(key).trim();
    }

    /** The php services' form field getjson: Base64 (with line breaks) of a JSON object. */
    private static JSONObject getjson(Map<String, String> p) throws Fail {
        String s = need(p, "getjson", "getjson").replace(' ', '+');
        try {
            return new JSONObject(new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Fail("getjson must be Base64 of a JSON object");
        }
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
