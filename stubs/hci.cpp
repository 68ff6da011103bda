// Stand-in for the SDK's native library, which is not available: every native method of the Java binding, with speech decoded by Debian's pocketsphinx; sign-in, cloud and voice analysis are plain stand-ins.
#include <jni.h>
#include <pocketsphinx.h>
#include <nlohmann/json.hpp>
#include <algorithm>
#include <atomic>
#include <cmath>
#include <condition_variable>
#include <cstring>
#include <deque>
#include <filesystem>
#include <fstream>
#include <functional>
#include <map>
#include <mutex>
#include <set>
#include <thread>
using namespace std;
using json = nlohmann::json;
#define P "com/velvalia/sdk/"
#define A P "asr/"
#define J(R, c, n) extern "C" JNIEXPORT R JNICALL Java_com_velvalia_sdk_##c##_##n
enum { IDLE, RUNNING, STOPPING, CLOSING, CLOSED };
enum { VOICE_START = 1, VOICE_END, EXCEEDED_SILENCE, EXCEEDED_END_SILENCE, EXCEEDED_AUDIO, NOISE };
enum { NORMAL, CANCEL, ABNORMAL };
enum { RESUME, SUSPEND, COPY_WITH, COPY_WITHOUT, RAW_WITH, RAW_WITHOUT };

static JavaVM* vm;
static mutex gm; // guards native_context
extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* v, void*) { vm = v; return JNI_VERSION_1_8; }
static JNIEnv* env() { JNIEnv* e = 0; vm->GetEnv((void**)&e, JNI_VERSION_1_8); return e; }

struct Obj { virtual ~Obj() {} };
struct Js : Obj { json v; bool ro = false, copy = false; Js(json v = json::object()) : v(v) {} };
static jfieldID ctx(JNIEnv* e) { static jfieldID f = e->GetFieldID(e->FindClass(P "HciNative"), "native_context", "J"); return f; }
template <class T> static shared_ptr<T> get(JNIEnv* e, jobject o, bool thr = true) {
	shared_ptr<T> r;
	if (o) { lock_guard l(gm); if (auto h = (shared_ptr<Obj>*)e->GetLongField(o, ctx(e))) r = dynamic_pointer_cast<T>(*h); }
	if (!r && thr) e->ThrowNew(e->FindClass("java/lang/IllegalStateException"), "disposed");
	return r;
}
static void put(JNIEnv* e, jobject o, shared_ptr<Obj> p) { lock_guard l(gm); e->SetLongField(o, ctx(e), (jlong) new shared_ptr<Obj>(p)); }
static void drop(JNIEnv* e, jobject o) {
	shared_ptr<Obj>* h;
	{ lock_guard l(gm); h = (shared_ptr<Obj>*)e->GetLongField(o, ctx(e)); e->SetLongField(o, ctx(e), 0); }
	delete h;
}
J(void, HciNative, dispose)(JNIEnv* e, jobject o) { drop(e, o); }
J(void, HciNative, finalize)(JNIEnv* e, jobject o) { drop(e, o); }

static jclass cls(JNIEnv* e, const char* n) {
	static map<string, jclass> m; static mutex cm;
	{ lock_guard l(cm); if (m.count(n)) return m[n]; }
	jclass c = (jclass)e->NewGlobalRef(e->FindClass(n));
	lock_guard l(cm); return m.emplace(n, c).first->second;
}
static jobject make(JNIEnv* e, const char* c, shared_ptr<Obj> p) {
	jclass k = cls(e, c); jobject o = e->NewObject(k, e->GetMethodID(k, "<init>", "()V")); put(e, o, p); return o;
}
static jobject sub(JNIEnv* e, const char* c, const json& v) { return make(e, c, make_shared<Js>(v)); }
static string str(JNIEnv* e, jstring s) {
	if (!s) return ""; const char* c = e->GetStringUTFChars(s, 0); string r = c; e->ReleaseStringUTFChars(s, c); return r;
}
static jstring jstr(JNIEnv* e, const string& s) { return e->NewStringUTF(s.c_str()); }
// Calls a Java method; an int method's value is returned, INT_MIN when it threw.
template <class... T> static jint call(JNIEnv* e, jobject o, const char* n, const string& sig, T... a) {
	jmethodID m = e->GetMethodID(e->GetObjectClass(o), n, sig.c_str()); jint r = 0;
	if (sig.back() == 'I') r = e->CallIntMethod(o, m, a...); else e->CallVoidMethod(o, m, a...);
	if (e->ExceptionCheck()) { e->ExceptionDescribe(); r = INT32_MIN; }
	return r;
}
template <class... T> static jobject obj(JNIEnv* e, jobject o, const char* n, const char* sig, T... a) {
	return e->CallObjectMethod(o, e->GetMethodID(e->GetObjectClass(o), n, sig), a...);
}

// Configs and results: a JSON object each.
static jobject dup(JNIEnv* e, const json& v, const char* c) { auto n = make_shared<Js>(v); n->copy = true; return make(e, c, n); }
static json take(JNIEnv* e, jobject o) { auto c = get<Js>(e, o, false); if (!c) return json(); c->ro = true; return c->v; }
static void setv(JNIEnv* e, jobject o, string k, json v) {
	auto c = get<Js>(e, o); if (!c || c->ro) return;
	k[0] = tolower(k[0]); if (v.is_null()) c->v.erase(k); else c->v[k] = v;
}
#define SET(c, n, T, x) J(void, c, set##n)(JNIEnv* e, jobject o, T v) { setv(e, o, #n, x); }
#define SS(c, n) SET(c, n, jstring, v ? json(str(e, v)) : json())
#define SI(c, n) SET(c, n, jint, v)
#define SB(c, n) SET(c, n, jboolean, (bool)v)
#define SA(c) SET(c, Sa, jobject, take(e, v))
#define CT(c) J(void, c, ctor)(JNIEnv* e, jobject o) { put(e, o, make_shared<Js>()); }
#define R(c, n, T, x) J(T, c, n)(JNIEnv* e, jobject o) { auto r = get<Js>(e, o); if (!r) return 0; auto& v = r->v; return x; }
#define TS(c) R(c, toString, jstring, jstr(e, v.dump()))
#define CL(c) TS(asr_##c) R(asr_##c, clone, jobject, dup(e, v, A #c))
#define GI(c, n) R(c, n, jint, v.value(#n, 0))
#define GF(c, n) R(c, n, jfloat, v.value(#n, 0.f))
#define GS(c, n) R(c, n, jstring, v.contains(#n) ? jstr(e, v[#n].get<string>()) : nullptr)
#define GO(c, n, k) R(c, n, jobject, v.contains(#n) ? sub(e, A #k, v[#n]) : nullptr)
#define GN(c, n, a) R(c, n, jint, (jint)v.value(#a, json::array()).size())
#define GA(c, n, a, k) J(jobject, c, n)(JNIEnv* e, jobject o, jint i) { \
	auto r = get<Js>(e, o); if (!r || i < 0 || i >= (int)r->v.value(#a, json::array()).size()) return nullptr; return sub(e, A #k, r->v[#a][i]); }
R(HciConfig, isReadonly, jboolean, r->ro)
R(HciResult, isPrimary, jboolean, !r->copy)
TS(HciCapInfo)
#define H HciSdkConfig
CT(H) TS(H) SS(H, Appkey) SS(H, Secret) SB(H, CustomAccessToken) SS(H, SysUrl) SS(H, CapUrl) SS(H, LocalAuthPath) SS(H, DataPath)
SS(H, HttpProxy) SS(H, ProxyUsername) SS(H, ProxyPassword) SS(H, CaBundle) SB(H, VerifySSL)
#define F asr_FreetalkConfig
CT(F) TS(F) SS(F, AccessToken) SS(F, Property) SS(F, AudioFormat) SS(F, EncodeOptions) SS(F, ExtraInfo) SS(F, RecordId) SI(F, Mode) SA(F)
SET(F, ExtendConfig, jobject, v ? json::parse(str(e, (jstring)obj(e, v, "toString", "()Ljava/lang/String;")), nullptr, false) : json())
SB(F, GrammarOnly) SI(F, OutputTag) SI(F, WordType) SB(F, OutputPinyin) SB(F, AddPunc) SB(F, DigitNorm) SB(F, TextSmooth)
SB(F, WordFilter) SB(F, WordTpp) SB(F, MakeParagraph) SI(F, TppContextRange) SB(F, InterimResults) SI(F, NBest) SI(F, VadHead)
SI(F, VadTail) SI(F, VadEnd) SI(F, VadThreshold) SI(F, VadMaxSegment) SS(F, VocabId) SS(F, Vocab) SS(F, SenswordId) SS(F, Sensword)
SI(F, StartOffset) SI(F, Slice) SI(F, Dps) SI(F, Timeout)
#define G asr_ShortAudioConfig
CT(G) TS(G) SS(G, AccessToken) SS(G, Property) SS(G, AudioFormat) SS(G, ExtraInfo) SS(G, RecordId) SI(G, Mode) SI(G, WordType)
SB(G, OutputPinyin) SB(G, AddPunc) SB(G, DigitNorm) SB(G, TextSmooth) SB(G, WordFilter) SB(G, WordTpp) SB(G, GrammarOnly)
SI(G, OutputTag) SI(G, NBest) SS(G, VocabId) SS(G, Vocab) SS(G, SenswordId) SS(G, Sensword) SA(G) SI(G, Timeout)
CT(asr_FreetalkSaConfig) TS(asr_FreetalkSaConfig) SB(asr_FreetalkSaConfig, CheckEmotion) SB(asr_FreetalkSaConfig, CheckGender)
SB(asr_FreetalkSaConfig, OutputSpeed) SB(asr_FreetalkSaConfig, OutputVolume)
CT(asr_LocalAsrConfig) SS(asr_LocalAsrConfig, ModelPath) SS(asr_LocalAsrConfig, Grammar) CT(asr_CloudAsrConfig)
CT(asr_WakeupConfig) TS(asr_WakeupConfig) SI(asr_WakeupConfig, Slice) SI(asr_WakeupConfig, BufferTime)

#define FR asr_FreetalkResult
CL(FreetalkResult) GI(FR, startTime) GI(FR, endTime) R(FR, isFinal, jboolean, v.value("isFinal", false)) GO(FR, textResult, FreetalkTextResult)
GN(FR, alternativeCount, alternatives) GA(FR, alternative, alternatives, FreetalkTextResult) GO(FR, analysis, FreetalkAnalysisResult)
CL(FreetalkTextResult) GS(asr_FreetalkTextResult, text) GN(asr_FreetalkTextResult, wordCount, words)
GA(asr_FreetalkTextResult, word, words, HciWordInfo) GF(asr_FreetalkTextResult, confidence) GS(asr_FreetalkTextResult, pinyin)
CL(HciWordInfo) GI(asr_HciWordInfo, startTime) GI(asr_HciWordInfo, endTime) GI(asr_HciWordInfo, type)
GF(asr_HciWordInfo, confidence) GS(asr_HciWordInfo, word) GS(asr_HciWordInfo, pinyin)
#define FA asr_FreetalkAnalysisResult
CL(FreetalkAnalysisResult) GN(FA, emotionCount, emotions) GA(FA, emotion, emotions, HciEmotionInfo) GO(FA, gender, HciGenderInfo)
GF(FA, speed) GF(FA, avgVol) GF(FA, maxVol)
CL(HciEmotionInfo) GI(asr_HciEmotionInfo, startTime) GI(asr_HciEmotionInfo, endTime) GI(asr_HciEmotionInfo, emotion) GF(asr_HciEmotionInfo, confidence)
CL(HciGenderInfo) GI(asr_HciGenderInfo, gender) GF(asr_HciGenderInfo, confidence)
CL(FreetalkEvent) GI(asr_FreetalkEvent, timestamp) GI(asr_FreetalkEvent, type)
J(jobject, asr_FreetalkResult, extendResult)(JNIEnv* e, jobject o) {
	auto r = get<Js>(e, o); if (!r) return nullptr;
	jclass k = cls(e, A "FreetalkResult"), j = cls(e, "org/json/JSONObject");
	jfieldID f = e->GetFieldID(k, "_extend_result", "Lorg/json/JSONObject;");
	if (!e->GetObjectField(o, f)) e->SetObjectField(o, f, e->NewObject(j, e->GetMethodID(j, "<init>", "(Ljava/lang/String;)V"), jstr(e, r->v.dump())));
	return e->GetObjectField(o, f);
}
// The classes' static hooks; their classes are looked up when first needed.
#define NI(c) J(void, c, native_1init)(JNIEnv*, jclass) {}
NI(HciSdk) NI(FR) NI(FA) NI(asr_FreetalkTextResult) NI(asr_FreetalkShortAudio) NI(asr_FreetalkStream) NI(asr_WakeupSession)

// The SDK: its loop thread runs every callback.
using Task = function<void(JNIEnv*)>;
struct Sess;
struct Sdk : Obj {
	recursive_mutex m; condition_variable_any cv; multimap<chrono::steady_clock::time_point, Task> q;
	atomic<int> state{IDLE}, level{3}; thread::id tid; json cfg; map<Sess*, weak_ptr<Sess>> sess; vector<jobject> cbs;
	void post(Task t, int ms = 0) { lock_guard l(m); q.emplace(chrono::steady_clock::now() + chrono::milliseconds(ms), t); cv.notify_all(); }
	void run() {
		JNIEnv* e; vm->AttachCurrentThreadAsDaemon((void**)&e, 0);
		unique_lock l(m); tid = this_thread::get_id();
		while (state != CLOSED) {
			if (q.empty()) { cv.wait(l); continue; }
			if (q.begin()->first > chrono::steady_clock::now()) { cv.wait_until(l, q.begin()->first); continue; }
			Task t = q.begin()->second; q.erase(q.begin()); l.unlock();
			e->PushLocalFrame(64); t(e); e->PopLocalFrame(0); l.lock();
		}
		auto rest = move(q); l.unlock(); rest.clear(); vm->DetachCurrentThread();
	}
};
static void logf(JNIEnv* e, Sdk* s, int lv, const string& tag, const string& msg) {
	if (lv > s->level) return;
	jclass k = e->FindClass("java/lang/System");
	jobject err = e->GetStaticObjectField(k, e->GetStaticFieldID(k, "err", "Ljava/io/PrintStream;"));
	call(e, err, "println", "(Ljava/lang/String;)V", jstr(e, string(1, "EWIDT"[lv - 1]) + "/" + tag + ": " + msg));
}
static void runCbs(JNIEnv* e, Sdk* k, vector<jobject>& v) {
	vector<jobject> c; { lock_guard l(k->m); swap(c, v); }
	for (jobject o : c) { call(e, o, "run", "()V"); e->DeleteGlobalRef(o); }
}
static void waitFor(JNIEnv* e, Sdk* k, atomic<int>& st, vector<jobject>& cbs, jobject cb) {
	unique_lock l(k->m);
	if (!cb) k->cv.wait(l, [&] { return st == CLOSED; });
	else if (st != CLOSED) cbs.push_back(e->NewGlobalRef(cb));
	else { l.unlock(); call(e, cb, "run", "()V"); }
}
J(void, HciSdk, ctor)(JNIEnv* e, jobject o) { put(e, o, make_shared<Sdk>()); }
J(jint, HciSdk, state)(JNIEnv* e, jobject o) { auto s = get<Sdk>(e, o); return s ? s->state.load() : 0; }
J(jint, HciSdk, logLevel)(JNIEnv* e, jobject o) { auto s = get<Sdk>(e, o); return s ? s->level.load() : 0; }
J(void, HciSdk, setLogLevel)(JNIEnv* e, jobject o, jint l) { if (auto s = get<Sdk>(e, o)) s->level = l; }
J(jboolean, HciSdk, inLoopThread)(JNIEnv* e, jobject o) { auto s = get<Sdk>(e, o); return s && s->tid == this_thread::get_id(); }
#define LOG(n, l) J(void, HciSdk, n)(JNIEnv* e, jobject o, jstring t, jstring m) { if (auto s = get<Sdk>(e, o)) logf(e, s.get(), l, str(e, t), str(e, m)); }
LOG(e, 1) LOG(w, 2) LOG(i, 3) LOG(d, 4) LOG(t, 5)
J(jint, HciSdk, init)(JNIEnv* e, jobject o, jobject cfg, jobject) {
	auto s = get<Sdk>(e, o); if (!s) return 2;
	if (!cfg) return 1;
	if (s->state != IDLE) return 2;
	json c = take(e, cfg);
	if (c.value("appkey", "").empty() || c.value("secret", "").empty()) { logf(e, s.get(), 1, "HciSdk", "sign-in refused: appkey and secret are required"); return 1; }
	s->cfg = c; s->state = RUNNING; thread([s] { s->run(); }).detach();
	logf(e, s.get(), 3, "HciSdk", "initialised"); return 0;
}
J(jint, HciSdk, sessionCount)(JNIEnv* e, jobject o) { auto s = get<Sdk>(e, o); if (!s) return 0; lock_guard l(s->m); return s->sess.size(); }
J(void, HciSdk, waitForClosed__)(JNIEnv* e, jobject o) { if (auto s = get<Sdk>(e, o)) waitFor(e, s.get(), s->state, s->cbs, 0); }
J(void, HciSdk, waitForClosed__Lcom_velvalia_sdk_IVoidCB_2)(JNIEnv* e, jobject o, jobject cb) { if (auto s = get<Sdk>(e, o)) waitFor(e, s.get(), s->state, s->cbs, cb); }

struct Timer : Obj {
	shared_ptr<Sdk> sdk; jobject cb, me; atomic<int> gen{0}, iv{0}; bool closed = false;
	~Timer() { if (JNIEnv* e = env()) { e->DeleteGlobalRef(cb); e->DeleteWeakGlobalRef(me); } }
};
static void fire(shared_ptr<Timer> t, int g, int ms) {
	t->sdk->post([t, g](JNIEnv* e) {
		jobject me = e->NewLocalRef(t->me); if (t->gen != g || !me) return;
		call(e, t->cb, "run", "(L" P "HciTimer;)V", me);
		if (t->iv > 0 && t->gen == g) fire(t, g, t->iv);
	}, ms);
}
J(jobject, HciSdk, newTimer)(JNIEnv* e, jobject o, jobject cb) {
	auto s = get<Sdk>(e, o); if (!s || !cb) return nullptr;
	auto t = make_shared<Timer>(); t->sdk = s; t->cb = e->NewGlobalRef(cb);
	jobject r = make(e, P "HciTimer", t); t->me = e->NewWeakGlobalRef(r); return r;
}
J(jint, HciTimer, start)(JNIEnv* e, jobject o, jint to, jint iv) {
	auto t = get<Timer>(e, o); if (!t || t->closed || t->sdk->state != RUNNING) return 2;
	if (to < 0 || iv < 0) return 1;
	t->iv = iv; fire(t, ++t->gen, to); return 0;
}
J(jint, HciTimer, stop)(JNIEnv* e, jobject o) { auto t = get<Timer>(e, o); if (!t) return 2; t->gen++; return 0; }
J(void, HciTimer, close)(JNIEnv* e, jobject o) { if (auto t = get<Timer>(e, o)) { t->closed = true; t->gen++; } }

// Audio handed on by a wake-up session.
struct Src : Obj { mutex m; deque<char> d; bool end = false; };
J(jint, audio_HciAudioSource, read)(JNIEnv* e, jobject o, jobject b) {
	auto s = get<Src>(e, o); if (!s || !b) return -1;
	vector<char> v; {
		lock_guard l(s->m); v.assign(s->d.begin(), s->d.begin() + min<size_t>(s->d.size(), call(e, b, "remaining", "()I")));
		s->d.erase(s->d.begin(), s->d.begin() + v.size()); if (v.empty()) return s->end ? -1 : 0;
	}
	jbyteArray a = e->NewByteArray(v.size()); e->SetByteArrayRegion(a, 0, v.size(), (jbyte*)v.data());
	obj(e, b, "put", "([B)Ljava/nio/ByteBuffer;", a); return v.size();
}

// Sessions.
struct Sess : Obj {
	shared_ptr<Sdk> sdk; string kind, model, grammar, prop = "en-us", dir; bool cloud = false;
	atomic<int> state{IDLE}, gen{0}; atomic<bool> cancel{false}; vector<jobject> cbs;
	ps_decoder_t* ps = 0; bool utt = false; json c; jobject self = 0, h = 0, src = 0;
	bool autoStop = false, speech, heard, headSent, endSent, done; long pos, seg, ustart; int sil, mode = 0;
	vector<short> pre, au; vector<char> buf, pend; string last;
	vector<string> words; vector<short> ring; long ringAt; bool resumable; shared_ptr<Src> copy;
	~Sess() { if (ps) ps_free(ps); lock_guard l(sdk->m); sdk->sess.erase(this); }
	string sig() { return "(L" A + kind + ";"; }
	long ms(long p) { return p / 16 + c.value("startOffset", 0); }
	void endps() { if (utt) ps_end_utt(ps); utt = false; }
	void startps() { endps(); ps_start_utt(ps); utt = true; ustart = pos; }
	void endCopy() { if (copy) { lock_guard l(copy->m); copy->end = true; } copy.reset(); }
};
static void sessCtor(JNIEnv* e, jobject o, jobject k, jobject cfg, const char* kind) {
	auto sdk = get<Sdk>(e, k, false);
	if (!sdk || sdk->state != RUNNING) { e->ThrowNew(e->FindClass("java/lang/IllegalStateException"), "the SDK is not running"); return; }
	auto s = make_shared<Sess>(); s->sdk = sdk; s->kind = kind; s->cloud = cfg && e->IsInstanceOf(cfg, cls(e, A "CloudAsrConfig"));
	json c = take(e, cfg); s->model = c.value("modelPath", ""); s->grammar = c.value("grammar", "");
	put(e, o, s); lock_guard l(sdk->m); sdk->sess[s.get()] = s;
}
#define SC(c, t) J(void, asr_##c, ctor__Lcom_velvalia_sdk_HciSdk_2Lcom_velvalia_sdk_asr_##t##_2)(JNIEnv* e, jobject o, jobject k, jobject g) { sessCtor(e, o, k, g, #c); }
SC(FreetalkStream, CloudAsrConfig) SC(FreetalkStream, LocalAsrConfig) SC(FreetalkShortAudio, CloudAsrConfig) SC(FreetalkShortAudio, LocalAsrConfig)
J(void, asr_WakeupSession, ctor)(JNIEnv* e, jobject o, jobject k, jobject g) { sessCtor(e, o, k, g, "WakeupSession"); }
static string folder(Sess* s) {
	if (!s->cloud) return s->model;
	string u = s->sdk->cfg.value("capUrl", "/usr/share/pocketsphinx/model");
	if (!u.rfind("file:", 0)) u = u.substr(u.rfind("file://", 0) ? 5 : 7);
	return u + "/" + s->prop;
}
J(jint, HciSession, state)(JNIEnv* e, jobject o) { auto s = get<Sess>(e, o); return s ? s->state.load() : 0; }
J(jobject, HciSession, capInfo)(JNIEnv* e, jobject o) {
	auto s = get<Sess>(e, o); return s ? make(e, P "HciCapInfo", make_shared<Js>(json{{"kind", s->kind}, {"cloud", s->cloud}, {"model", folder(s.get())}})) : nullptr;
}
static void release(JNIEnv* e, Sess* s) {
	s->endps(); s->endCopy();
	for (jobject* r : {&s->h, &s->self, &s->src}) { if (*r) e->DeleteGlobalRef(*r); *r = 0; }
	lock_guard l(s->sdk->m); if (s->state < CLOSING) s->state = IDLE;
}
// Hands a started session's end to its handler and makes it idle again.
static void finish(JNIEnv* e, shared_ptr<Sess> s, int why) {
	if (!s->h) return;
	jobject h = e->NewLocalRef(s->h), me = e->NewLocalRef(s->self); release(e, s.get());
	call(e, h, "onEnd", s->sig() + (s->kind[0] == 'W' ? "II)V" : "I)V"), me, why, s->mode);
}
static void fail(JNIEnv* e, shared_ptr<Sess> s, int code) {
	call(e, s->h, "onError", s->sig() + (s->kind[0] == 'W' ? "II)V" : "I)V"), s->self, code, s->mode); finish(e, s, ABNORMAL);
}
static void closeSess(shared_ptr<Sess> s) {
	{ lock_guard l(s->sdk->m); if (s->state >= CLOSING) return; s->cancel = s->state == RUNNING; s->state = CLOSING; }
	s->sdk->post([s](JNIEnv* e) {
		finish(e, s, CANCEL);
		{ lock_guard l(s->sdk->m); s->state = CLOSED; s->sdk->sess.erase(s.get()); s->sdk->cv.notify_all(); }
		runCbs(e, s->sdk.get(), s->cbs);
	});
}
J(void, HciSession, close)(JNIEnv* e, jobject o) { if (auto s = get<Sess>(e, o)) closeSess(s); }
J(void, HciSession, waitForClosed__)(JNIEnv* e, jobject o) { if (auto s = get<Sess>(e, o)) waitFor(e, s->sdk.get(), s->state, s->cbs, 0); }
J(void, HciSession, waitForClosed__Lcom_velvalia_sdk_IVoidCB_2)(JNIEnv* e, jobject o, jobject cb) {
	if (auto s = get<Sess>(e, o)) waitFor(e, s->sdk.get(), s->state, s->cbs, cb);
}
J(void, HciSdk, close)(JNIEnv* e, jobject o) {
	auto s = get<Sdk>(e, o); if (!s) return;
	vector<shared_ptr<Sess>> ss;
	{
		lock_guard l(s->m);
		if (s->state == IDLE) { s->state = CLOSED; s->cv.notify_all(); }
		if (s->state != RUNNING) return runCbs(e, s.get(), s->cbs);
		s->state = CLOSING;
		for (auto& [k, w] : s->sess) if (auto p = w.lock()) ss.push_back(p);
	}
	for (auto& p : ss) closeSess(p);
	s->post([s](JNIEnv* e) { { lock_guard l(s->m); s->state = CLOSED; s->cv.notify_all(); } logf(e, s.get(), 3, "HciSdk", "closed"); runCbs(e, s.get(), s->cbs); });
}

// Decoding with pocketsphinx.
static bool ends(const string& n, const string& x) { return n.size() >= x.size() && !n.compare(n.size() - x.size(), x.size(), x); }
static int load(JNIEnv* e, Sess* s, const json& c, bool kws) {
	if (c.value("audioFormat", "pcm_s16le_16k") != "pcm_s16le_16k") return 4;
	if (c.value("slice", 3200) <= 0) return 1;
	if (s->cloud) s->prop = c.value("property", "en-us");
	string d = folder(s), hmm, lm, dict; error_code ec;
	if (s->ps && s->dir != d) { ps_free(s->ps); s->ps = 0; s->utt = false; }
	for (auto& f : filesystem::directory_iterator(d, ec)) {
		string p = f.path(), n = f.path().filename();
		if (f.is_directory()) hmm = p;
		else if (ends(n, ".lm.bin") && n.find("phone") == string::npos) lm = p;
		else if (ends(n, ".dict")) dict = p;
	}
	if (!s->ps && !hmm.empty() && !lm.empty() && !dict.empty()) {
		cmd_ln_t* a = cmd_ln_init(0, ps_args(), TRUE, "-hmm", hmm.c_str(), "-lm", lm.c_str(), "-dict", dict.c_str(), "-logfn", "/dev/null", NULL);
		s->ps = a ? ps_init(a) : 0; s->dir = d; cmd_ln_free_r(a);
	}
	if (!s->ps) { logf(e, s->sdk.get(), 1, s->kind, "model not found or not loadable: " + d); return 3; }
	s->endps();
	if (kws) {
		s->words.clear(); string l, f = filesystem::temp_directory_path() / ("hci-kws-" + to_string((long)s));
		for (istringstream in(s->grammar); getline(in, l);) if (!l.empty()) s->words.push_back(l);
		{ ofstream(f) << s->grammar << "\n"; }
		int r = s->words.empty() || ps_set_kws(s->ps, "kws", f.c_str()) ? 1 : ps_set_search(s->ps, "kws");
		remove(f.c_str()); return r ? 1 : 0;
	}
	if (s->grammar.empty()) return ps_set_search(s->ps, "_default") ? 3 : 0;
	return ps_set_jsgf_string(s->ps, "jsgf", s->grammar.c_str()) || ps_set_search(s->ps, "jsgf") ? 1 : 0;
}
// Speed, volume and pitch of an utterance. Pitch is the autocorrelation peak of 40 ms frames; gender is
// MALE below 165 Hz; emotion: loud (avgVol >= 5%) and high (>= 165 Hz) ANGRY, loud HAPPY, high DISGUSTED, else SAD.
static json analyse(const json& sa, const vector<short>& a, int words, int st, int et) {
	double sq = 0, pk = 0; vector<double> f0;
	for (short x : a) sq += x * x, pk = max(pk, fabs(x));
	for (size_t i = 0; i + 640 <= a.size(); i += 320) {
		vector<double> r(321); double best = 0;
		for (int l = 0; l <= 320; l++) for (int j = 0; j + l < 640; j++) r[l] += a[i + j] * a[i + j + l];
		if (r[0] < 640.0 * 300 * 300) continue;
		for (int l = 40; l <= 320; l++) best = max(best, r[l]);
		if (best < 0.4 * r[0]) continue;
		for (int l = 40; l <= 320; l++) if (r[l] >= 0.9 * best) { f0.push_back(16000.0 / l); break; }
	}
	sort(f0.begin(), f0.end());
	double p = f0.empty() ? 0 : f0[f0.size() / 2], avg = a.empty() ? 0 : sqrt(sq / a.size()) * 100 / 32768;
	json r;
	if (sa.value("outputSpeed", false)) r["speed"] = et > st ? words * 60000.0 / (et - st) : 0;
	if (sa.value("outputVolume", false)) r["avgVol"] = avg, r["maxVol"] = pk * 100 / 32768;
	if (sa.value("checkGender", false)) r["gender"] = {{"gender", p < 165 ? 1 : 0}, {"confidence", min(1.0, fabs(p - 165) / 55)}};
	if (sa.value("checkEmotion", false))
		r["emotions"] = {{{"startTime", st}, {"endTime", et}, {"emotion", avg >= 5 ? (p >= 165 ? 1 : 0) : (p >= 165 ? 3 : 2)}, {"confidence", 0.5}}};
	return r;
}
// The result of the utterance just ended: t0 is the ms of its first frame, st and et its bounds.
static json result(Sess* s, const json& c, long t0, long st, long et, const vector<short>& au) {
	int32 best, sc, x; const char* h = ps_get_hyp(s->ps, &best); logmath_t* lm = ps_get_logmath(s->ps);
	json tr = {{"text", h ? h : ""}, {"confidence", logmath_exp(lm, ps_get_prob(s->ps))}}, ws = json::array(), alts = json::array();
	bool pin = c.value("outputPinyin", false); string py;
	for (ps_seg_t* g = ps_seg_iter(s->ps); g; g = ps_seg_next(g)) {
		string w = ps_seg_word(g); int sf, ef;
		if (w[0] == '<' || w[0] == '[') continue;
		ps_seg_frames(g, &sf, &ef);
		json wi = {{"word", w.substr(0, w.find('('))}, {"startTime", t0 + sf * 10}, {"endTime", t0 + ef * 10 + 10}, {"type", 1},
			{"confidence", logmath_exp(lm, ps_seg_prob(g, &x, &x, &x))}};
		if (char* p = pin ? ps_lookup_word(s->ps, w.c_str()) : 0) { wi["pinyin"] = p; py += (py.empty() ? "" : " ") + string(p); free(p); }
		if (c.value("wordType", 1)) ws.push_back(wi);
	}
	tr["words"] = ws; if (pin) tr["pinyin"] = py;
	set<string> seen{tr["text"]}; int n = 0;
	ps_nbest_t* nb = c.value("nBest", 0) > 0 ? ps_nbest(s->ps) : 0;
	for (; nb && n++ < 300 && (int)alts.size() < c.value("nBest", 0); nb = ps_nbest_next(nb))
		if (const char* a = ps_nbest_hyp(nb, &sc); a && *a && seen.insert(a).second) alts.push_back({{"text", a}, {"confidence", min(1.0, logmath_exp(lm, sc - best))}, {"words", json::array()}});
	if (nb) ps_nbest_free(nb);
	json r = {{"startTime", st}, {"endTime", et}, {"isFinal", true}, {"textResult", tr}, {"alternatives", alts}};
	json sa = c.value("sa", json::object()); json an = analyse(sa, au, ws.size(), st, et);
	if (!an.empty()) r["analysis"] = an;
	return r;
}
static jobjectArray warns(JNIEnv* e, Sess* s, const json& c, bool stream) {
	static const set<string> ok{"audioFormat", "mode", "sa", "wordType", "outputPinyin", "nBest"},
		st{"interimResults", "vadHead", "vadTail", "vadEnd", "vadThreshold", "vadMaxSegment", "startOffset", "slice"};
	vector<string> w;
	for (auto& [k, v] : c.items()) if (!ok.count(k) && !(stream && st.count(k)) && !(s->cloud && k == "property")) w.push_back(k);
	jclass W = cls(e, A "Warning"); jobjectArray r = e->NewObjectArray(w.size(), W, 0);
	for (size_t i = 0; i < w.size(); i++)
		e->SetObjectArrayElement(r, i, e->NewObject(W, e->GetMethodID(W, "<init>", "(ILjava/lang/String;)V"), 1, jstr(e, w[i] + " is set but not honoured by the stand-in")));
	return r;
}
// Marks a session busy with a start or a recognize; false when it is not idle or the SDK not running.
static bool enter(JNIEnv* e, shared_ptr<Sess> s, jobject o, jobject h, jobject src) {
	lock_guard l(s->sdk->m); if (s->state != IDLE || s->sdk->state != RUNNING) return false;
	s->state = RUNNING; s->gen++; s->cancel = false; s->mode = 0;
	if (h) s->self = e->NewGlobalRef(o), s->h = e->NewGlobalRef(h), s->src = src ? e->NewGlobalRef(src) : 0;
	return true;
}
static void leave(Sess* s) { lock_guard l(s->sdk->m); if (s->state == RUNNING) s->state = IDLE; }
// Reads a slice of the source: its count, or -2 once a failure has been handed on.
static int readSrc(JNIEnv* e, shared_ptr<Sess> s, int sl) {
	s->buf.resize(sl);
	jint n = call(e, s->src, "read", "(Ljava/nio/ByteBuffer;)I", e->NewDirectByteBuffer(s->buf.data(), sl));
	if (n >= -1 && n <= sl) return n;
	fail(e, s, 5); return -2;
}

// Streaming: a voice detector on 10 ms frames feeds utterances to the decoder.
static void ev(JNIEnv* e, Sess* s, int t, long p) {
	call(e, s->h, "onEvent", s->sig() + "L" A "FreetalkEvent;)V", s->self, sub(e, A "FreetalkEvent", {{"type", t}, {"timestamp", s->ms(p)}}));
}
static void endUtt(JNIEnv* e, shared_ptr<Sess> s) {
	s->endps(); s->speech = false;
	json r = result(s.get(), s->c, s->ms(s->ustart), s->ms(s->seg), s->ms(s->pos), s->au);
	if (r["textResult"]["text"] == "") ev(e, s.get(), NOISE, s->pos);
	else call(e, s->h, "onResult", s->sig() + "L" A "FreetalkResult;)V", s->self, sub(e, A "FreetalkResult", r));
	s->pre.clear(); s->au.clear(); s->last.clear();
	if (s->c.value("mode", 0) == 1) { s->done = true; if (s->autoStop) finish(e, s, NORMAL); }
}
static void frame(JNIEnv* e, shared_ptr<Sess> s, short* f) {
	auto& c = s->c; double q = 0;
	for (int i = 0; i < 160; i++) q += f[i] * f[i];
	bool v = sqrt(q / 160) >= c.value("vadThreshold", 300);
	s->sil = v ? 0 : s->sil + 10;
	if (!s->speech && v) {
		s->speech = s->heard = true; s->endSent = false; s->seg = s->pos; ev(e, s.get(), VOICE_START, s->pos);
		s->startps(); s->ustart -= s->pre.size(); s->au = s->pre; ps_process_raw(s->ps, s->pre.data(), s->pre.size(), FALSE, FALSE);
	}
	if (s->speech) ps_process_raw(s->ps, f, 160, FALSE, FALSE);
	auto& b = s->speech ? s->au : s->pre; b.insert(b.end(), f, f + 160);
	if (s->pre.size() > 4800) s->pre.erase(s->pre.begin(), s->pre.begin() + 160);
	s->pos += 160;
	if (s->speech && s->sil >= c.value("vadTail", 500)) { ev(e, s.get(), VOICE_END, s->pos); endUtt(e, s); }
	else if (s->speech && (s->pos - s->seg) / 16 >= c.value("vadMaxSegment", 60000)) { ev(e, s.get(), EXCEEDED_AUDIO, s->pos); endUtt(e, s); }
	else if (!s->heard && !s->headSent && s->pos / 16 >= c.value("vadHead", 10000)) { s->headSent = true; ev(e, s.get(), EXCEEDED_SILENCE, s->pos); }
	else if (s->heard && !s->speech && !s->endSent && s->sil >= c.value("vadEnd", 2000)) { s->endSent = true; ev(e, s.get(), EXCEEDED_END_SILENCE, s->pos); }
}
static void step(JNIEnv* e, shared_ptr<Sess> s, int g) {
	if (s->gen != g || s->state != RUNNING || !s->h) return;
	int n = readSrc(e, s, s->c.value("slice", 3200)); if (n < -1) return;
	if (n < 0) {
		if (s->speech) { ev(e, s.get(), VOICE_END, s->pos); endUtt(e, s); }
		s->done = true; if (s->autoStop) finish(e, s, NORMAL);
		return;
	}
	s->pend.insert(s->pend.end(), s->buf.begin(), s->buf.begin() + n);
	size_t i = 0;
	for (; i + 320 <= s->pend.size() && s->h && !s->done; i += 320) frame(e, s, (short*)&s->pend[i]);
	s->pend.erase(s->pend.begin(), s->pend.begin() + i);
	int32 sc; const char* h = s->speech && s->c.value("interimResults", false) ? ps_get_hyp(s->ps, &sc) : 0;
	if (h && *h && s->last != h) {
		s->last = h;
		json r = {{"startTime", s->ms(s->seg)}, {"endTime", s->ms(s->pos)}, {"isFinal", false}, {"textResult", {{"text", h}, {"words", json::array()}}}};
		call(e, s->h, "onResult", s->sig() + "L" A "FreetalkResult;)V", s->self, sub(e, A "FreetalkResult", r));
	}
	if (!s->done) s->sdk->post([s, g](JNIEnv* e) { step(e, s, g); }, n ? 0 : 10);
}
J(void, asr_FreetalkStream, start)(JNIEnv* e, jobject o, jobject cfg, jobject src, jobject h, jboolean autoStop) {
	auto s = get<Sess>(e, o); if (!s || !h) return;
	json c = take(e, cfg); int k = enter(e, s, o, h, src) ? (cfg && src ? 0 : 1) : 2;
	jobject hh = e->NewGlobalRef(h), so = e->NewGlobalRef(o);
	s->sdk->post([=](JNIEnv* e) {
		int r = k ? k : load(e, s.get(), c, false);
		call(e, hh, "onStart", s->sig() + "I[L" A "Warning;)V", so, r, warns(e, s.get(), c, true));
		e->DeleteGlobalRef(hh); e->DeleteGlobalRef(so);
		if (r) { if (k != 2) release(e, s.get()); return; }
		s->c = c; s->autoStop = autoStop; s->speech = s->heard = s->headSent = s->endSent = s->done = false;
		s->pos = s->sil = 0; s->pre.clear(); s->pend.clear(); s->last.clear();
		step(e, s, s->gen);
	});
}
static void stopSess(JNIEnv* e, jobject o, bool f) {
	auto s = get<Sess>(e, o); if (!s) return;
	{ lock_guard l(s->sdk->m); if (s->state != RUNNING) return; if (!f) s->state = STOPPING; }
	int g = s->gen;
	s->sdk->post([s, f, g](JNIEnv* e) {
		if (s->gen != g || !s->h) return;
		if (!f && s->speech) { ev(e, s.get(), VOICE_END, s->pos); endUtt(e, s); }
		finish(e, s, f ? CANCEL : NORMAL);
	});
}
J(void, asr_FreetalkStream, stop)(JNIEnv* e, jobject o, jboolean f) { stopSess(e, o, f); }

// One-shot recognition of a buffer.
static int recog(JNIEnv* e, shared_ptr<Sess> s, const json& c, jobject b, json& r) {
	vector<short> a;
	if (b) {
		jobject d = obj(e, b, "duplicate", "()Ljava/nio/ByteBuffer;"); jint n = call(e, d, "remaining", "()I") / 2;
		jbyteArray x = e->NewByteArray(n * 2); obj(e, d, "get", "([B)Ljava/nio/ByteBuffer;", x);
		a.resize(n); e->GetByteArrayRegion(x, 0, n * 2, (jbyte*)a.data());
	}
	int k = a.empty() ? 1 : load(e, s.get(), c, false); if (k) return k;
	s->startps();
	for (size_t i = 0; i < a.size() && !s->cancel; i += 1600) ps_process_raw(s->ps, &a[i], min<size_t>(1600, a.size() - i), FALSE, FALSE);
	s->endps();
	if (s->cancel) return 6;
	r = result(s.get(), c, 0, 0, a.size() / 16, a); return 0;
}
J(void, asr_FreetalkShortAudio, recognize__Lcom_velvalia_sdk_asr_ShortAudioConfig_2Ljava_nio_ByteBuffer_2Lcom_velvalia_sdk_asr_IShortAudioCB_2)(
	JNIEnv* e, jobject o, jobject cfg, jobject b, jobject cb) {
	auto s = get<Sess>(e, o); if (!s || !cb) return;
	json c = take(e, cfg); int k = enter(e, s, o, 0, 0) ? (cfg ? 0 : 1) : 2;
	jobject cc = e->NewGlobalRef(cb), so = e->NewGlobalRef(o), bb = b ? e->NewGlobalRef(b) : 0;
	s->sdk->post([=](JNIEnv* e) {
		json r; int x = k ? k : recog(e, s, c, bb, r);
		if (k != 2) leave(s.get());
		call(e, cc, "run", "(L" A "FreetalkShortAudio;I[L" A "Warning;L" A "FreetalkResult;)V", so, x, warns(e, s.get(), c, false),
			x ? nullptr : sub(e, A "FreetalkResult", r));
		for (jobject g : {cc, so, bb}) if (g) e->DeleteGlobalRef(g);
	});
}
J(jobject, asr_FreetalkShortAudio, recognize__Lcom_velvalia_sdk_asr_ShortAudioConfig_2Ljava_nio_ByteBuffer_2)(JNIEnv* e, jobject o, jobject cfg, jobject b) {
	auto s = get<Sess>(e, o); if (!s) return nullptr;
	json c = take(e, cfg), r = json::object(); int k = 2;
	if (enter(e, s, o, 0, 0)) { k = cfg ? recog(e, s, c, b, r) : 1; leave(s.get()); }
	jclass K = cls(e, A "FreetalkSyncResult");
	jobject x = e->NewObject(K, e->GetMethodID(K, "<init>", "(I[L" A "Warning;)V"), k, warns(e, s.get(), c, false));
	put(e, x, make_shared<Js>(r)); return x;
}
J(void, asr_FreetalkShortAudio, cancel)(JNIEnv* e, jobject o) { if (auto s = get<Sess>(e, o)) s->cancel = s->state == RUNNING; }

// Wake-up: keyword spotting, with the last bufferTime ms of audio kept for the copies.
static void out(JNIEnv* e, Sess* s, const short* a, size_t n) {
	if (s->copy) { lock_guard l(s->copy->m); s->copy->d.insert(s->copy->d.end(), (char*)a, (char*)(a + n)); return; }
	jbyteArray x = e->NewByteArray(n * 2); e->SetByteArrayRegion(x, 0, n * 2, (jbyte*)a);
	jclass k = cls(e, "java/nio/ByteBuffer");
	call(e, s->h, "onRawAudio", s->sig() + "Ljava/nio/ByteBuffer;I)V", s->self, e->CallStaticObjectMethod(k, e->GetStaticMethodID(k, "wrap", "([B)Ljava/nio/ByteBuffer;"), x), s->mode);
}
static void wake(JNIEnv* e, shared_ptr<Sess> s, int i, long st, long et) {
	jclass k = cls(e, A "WakeupResult"); s->endCopy();
	int a = call(e, s->h, "onWakeup", s->sig() + "L" A "WakeupResult;I)I", s->self, e->NewObject(k, e->GetMethodID(k, "<init>", "(III)V"), i, st, et), s->mode);
	if (!s->h) return;
	if (a < COPY_WITH || a > RAW_WITHOUT) { if (!s->resumable) return finish(e, s, NORMAL); s->mode = a == SUSPEND ? SUSPEND : RESUME; return; }
	s->mode = a; long from = clamp<long>((a % 2 ? et : st) * 16 - s->ringAt, 0, s->ring.size());
	if (a <= COPY_WITHOUT) s->copy = make_shared<Src>();
	out(e, s.get(), s->ring.data() + from, s->ring.size() - from);
	if (s->copy) call(e, s->h, "onAudioSource", s->sig() + "L" P "audio/IAudioSource;I)V", s->self, make(e, P "audio/HciAudioSource", s->copy), a);
}
static void wstep(JNIEnv* e, shared_ptr<Sess> s, int g) {
	if (s->gen != g || s->state != RUNNING || !s->h) return;
	int n = readSrc(e, s, s->c.value("slice", 3200)); if (n < -1) return;
	if (n < 0) return finish(e, s, NORMAL);
	s->pend.insert(s->pend.end(), s->buf.begin(), s->buf.begin() + n);
	short* a = (short*)s->pend.data(); size_t ns = s->pend.size() / 2, keep = s->c.value("bufferTime", 3000) * 16L;
	s->ring.insert(s->ring.end(), a, a + ns); s->pos += ns;
	if (s->ring.size() > keep) { s->ringAt += s->ring.size() - keep; s->ring.erase(s->ring.begin(), s->ring.end() - keep); }
	if (s->mode >= COPY_WITH) out(e, s.get(), a, ns);
	int32 sc; const char* h = 0;
	if (s->mode == RESUME) { ps_process_raw(s->ps, a, ns, FALSE, FALSE); h = ps_get_hyp(s->ps, &sc); }
	if (h && *h) {
		string w = h; int sf = 0, ef = 0; long t0 = s->ustart / 16;
		for (ps_seg_t* q = ps_seg_iter(s->ps); q; q = ps_seg_next(q)) ps_seg_frames(q, &sf, &ef);
		s->startps();
		for (int i = 0; i < (int)s->words.size(); i++) if (ends(w, s->words[i])) { wake(e, s, i, t0 + sf * 10, t0 + ef * 10 + 10); break; }
	}
	s->pend.erase(s->pend.begin(), s->pend.begin() + ns * 2);
	s->sdk->post([s, g](JNIEnv* e) { wstep(e, s, g); }, n ? 0 : 10);
}
J(void, asr_WakeupSession, start)(JNIEnv* e, jobject o, jobject cfg, jobject src, jobject h, jboolean res) {
	auto s = get<Sess>(e, o); if (!s || !h) return;
	json c = take(e, cfg);
	if (!enter(e, s, o, h, src)) {
		jobject hh = e->NewGlobalRef(h), so = e->NewGlobalRef(o);
		s->sdk->post([=](JNIEnv* e) { call(e, hh, "onError", s->sig() + "II)V", so, 2, RESUME); e->DeleteGlobalRef(hh); e->DeleteGlobalRef(so); });
		return;
	}
	s->resumable = res;
	s->sdk->post([s, c, k = cfg && src ? 0 : 1](JNIEnv* e) {
		int r = k ? k : load(e, s.get(), c, true);
		if (r) return fail(e, s, r);
		s->c = c; s->pos = s->ringAt = 0; s->ring.clear(); s->pend.clear();
		call(e, s->h, "onStart", s->sig() + "I)V", s->self, RESUME);
		s->startps(); wstep(e, s, s->gen);
	});
}
J(void, asr_WakeupSession, stop)(JNIEnv* e, jobject o, jboolean f) { stopSess(e, o, f); }
J(void, asr_WakeupSession, resume)(JNIEnv* e, jobject o) {
	auto s = get<Sess>(e, o); if (!s) return;
	s->sdk->post([s, g = s->gen.load()](JNIEnv* e) {
		if (s->gen != g || !s->h || s->mode == RESUME) return;
		s->endCopy(); if (!s->resumable) return finish(e, s, NORMAL);
		s->mode = RESUME; s->startps(); call(e, s->h, "onResume", s->sig() + "I)V", s->self, RESUME);
	});
}
J(void, asr_WakeupSession, manualWakeup)(JNIEnv* e, jobject o, jint i) {
	auto s = get<Sess>(e, o); if (!s) return;
	s->sdk->post([s, i, g = s->gen.load()](JNIEnv* e) {
		if (s->gen != g || !s->h) return;
		if (i < 0 || i >= (int)s->words.size()) call(e, s->h, "onError", s->sig() + "II)V", s->self, 1, s->mode);
		else wake(e, s, i, s->pos / 16, s->pos / 16);
	});
}
