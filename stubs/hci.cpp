// Stand-in for the SDK's native library, which is not available: speech is decoded by Debian's pocketsphinx; sign-in, cloud and voice analysis are plain stand-ins.
#include <jni.h>
#include <pocketsphinx.h>
#include <nlohmann/json.hpp>
#include <algorithm>
#include <atomic>
#include <cmath>
#include <condition_variable>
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
static jfieldID ctx;
static jobject loader; // the binding's class loader, for the loop thread's look-ups
static JNIEnv* env() { JNIEnv* e = 0; vm->GetEnv((void**)&e, JNI_VERSION_1_8); return e; }
template <class... T> static jobject obj(JNIEnv* e, jobject o, const char* n, const char* sig, T... a) {
	return e->CallObjectMethod(o, e->GetMethodID(e->GetObjectClass(o), n, sig), a...);
}
extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* v, void*) {
	vm = v; JNIEnv* e = env(); jclass k = e->FindClass(P "HciNative");
	ctx = e->GetFieldID(k, "native_context", "J"); loader = e->NewGlobalRef(obj(e, k, "getClassLoader", "()Ljava/lang/ClassLoader;"));
	return JNI_VERSION_1_8;
}
static jclass cls(JNIEnv* e, string n) {
	replace(n.begin(), n.end(), '/', '.'); return (jclass)obj(e, loader, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", e->NewStringUTF(n.c_str()));
}

struct Obj { virtual ~Obj() {} };
struct Js : Obj { json v; bool ro = false, copy = false; Js(json v = json::object()) : v(v) {} };
template <class T> static shared_ptr<T> get(JNIEnv* e, jobject o, bool thr = true) {
	shared_ptr<T> r;
	if (o) { lock_guard l(gm); if (auto h = (shared_ptr<Obj>*)e->GetLongField(o, ctx)) r = dynamic_pointer_cast<T>(*h); }
	if (!r && thr) e->ThrowNew(e->FindClass("java/lang/IllegalStateException"), "disposed");
	return r;
}
static void put(JNIEnv* e, jobject o, shared_ptr<Obj> p) { lock_guard l(gm); e->SetLongField(o, ctx, (jlong) new shared_ptr<Obj>(p)); }
static void drop(JNIEnv* e, jobject o) {
	shared_ptr<Obj>* h;
	{ lock_guard l(gm); h = (shared_ptr<Obj>*)e->GetLongField(o, ctx); e->SetLongField(o, ctx, 0); }
	delete h;
}
J(void, HciNative, dispose)(JNIEnv* e, jobject o) { drop(e, o); }
J(void, HciNative, finalize)(JNIEnv* e, jobject o) { drop(e, o); }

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

// Configs and results: a JSON object each.
static jobject dup(JNIEnv* e, const json& v, const char* c) { auto n = make_shared<Js>(v); n->copy = true; return make(e, c, n); }
static json peek(JNIEnv* e, jobject o) { auto c = get<Js>(e, o, false); return c ? c->v : json(); }
static json take(JNIEnv* e, jobject o) { if (auto c = get<Js>(e, o, false)) c->ro = true; return peek(e, o); }
static void setv(JNIEnv* e, jobject o, string k, json v) {
	auto c = get<Js>(e, o); if (!c || c->ro) return;
	k[0] = tolower(k[0]); if (v.is_null()) c->v.erase(k); else c->v[k] = v;
}
#define SET(c, n, T, x) J(void, c, set##n)(JNIEnv* e, jobject o, T v) { setv(e, o, #n, x); }
#define SS(c, n) SET(c, n, jstring, v ? json(str(e, v)) : json())
#define SI(c, n) SET(c, n, jint, v)
#define SB(c, n) SET(c, n, jboolean, (bool)v)
#define SA(c) SET(c, Sa, jobject, peek(e, v))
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
// The settings FreetalkConfig and ShortAudioConfig share.
#define COMMON(c) CT(c) TS(c) SS(c, AccessToken) SS(c, Property) SS(c, AudioFormat) SS(c, ExtraInfo) SS(c, RecordId) SI(c, Mode) SA(c) \
	SI(c, WordType) SB(c, OutputPinyin) SB(c, AddPunc) SB(c, DigitNorm) SB(c, TextSmooth) SB(c, WordFilter) SB(c, WordTpp) SB(c, GrammarOnly) \
	SI(c, OutputTag) SI(c, NBest) SS(c, VocabId) SS(c, Vocab) SS(c, SenswordId) SS(c, Sensword) SI(c, Timeout)
#define F asr_FreetalkConfig
COMMON(F) COMMON(asr_ShortAudioConfig) SS(F, EncodeOptions) SB(F, MakeParagraph) SI(F, TppContextRange) SB(F, InterimResults)
SET(F, ExtendConfig, jobject, v ? json::parse(str(e, (jstring)obj(e, v, "toString", "()Ljava/lang/String;")), nullptr, false) : json())
SI(F, VadHead) SI(F, VadTail) SI(F, VadEnd) SI(F, VadThreshold) SI(F, VadMaxSegment) SI(F, StartOffset) SI(F, Slice) SI(F, Dps)
#define SC_ asr_FreetalkSaConfig
CT(SC_) TS(SC_) SB(SC_, CheckEmotion) SB(SC_, CheckGender)
SB(SC_, OutputSpeed) SB(SC_, OutputVolume)
#define LC asr_LocalAsrConfig
CT(LC) SS(LC, ModelPath) SS(LC, Grammar) CT(asr_CloudAsrConfig)
#define WC asr_WakeupConfig
CT(WC) TS(WC) SI(WC, Slice) SI(WC, BufferTime)

#define FR asr_FreetalkResult
CL(FreetalkResult) GI(FR, startTime) GI(FR, endTime) R(FR, isFinal, jboolean, v.value("isFinal", false)) GO(FR, textResult, FreetalkTextResult)
GN(FR, alternativeCount, alternatives) GA(FR, alternative, alternatives, FreetalkTextResult) GO(FR, analysis, FreetalkAnalysisResult)
#define TR asr_FreetalkTextResult
CL(FreetalkTextResult) GS(TR, text) GN(TR, wordCount, words)
GA(TR, word, words, HciWordInfo) GF(TR, confidence) GS(TR, pinyin)
#define WI asr_HciWordInfo
CL(HciWordInfo) GI(WI, startTime) GI(WI, endTime) GI(WI, type)
GF(WI, confidence) GS(WI, word) GS(WI, pinyin)
#define FA asr_FreetalkAnalysisResult
CL(FreetalkAnalysisResult) GN(FA, emotionCount, emotions) GA(FA, emotion, emotions, HciEmotionInfo) GO(FA, gender, HciGenderInfo)
GF(FA, speed) GF(FA, avgVol) GF(FA, maxVol)
#define EI asr_HciEmotionInfo
CL(HciEmotionInfo) GI(EI, startTime) GI(EI, endTime) GI(EI, emotion) GF(EI, confidence)
CL(HciGenderInfo) GI(asr_HciGenderInfo, gender) GF(asr_HciGenderInfo, confidence)
CL(FreetalkEvent) GI(asr_FreetalkEvent, timestamp) GI(asr_FreetalkEvent, type)
J(jobject, asr_FreetalkResult, extendResult)(JNIEnv* e, jobject o) {
	auto r = get<Js>(e, o); if (!r) return nullptr;
	jclass k = cls(e, A "FreetalkResult"), j = cls(e, "org/json/JSONObject");
	jfieldID f = e->GetFieldID(k, "_extend_result", "Lorg/json/JSONObject;");
	e->SetObjectField(o, f, e->NewObject(j, e->GetMethodID(j, "<init>", "(Ljava/lang/String;)V"), jstr(e, r->v.dump())));
	return e->GetObjectField(o, f);
}
// The classes' static hooks: nothing to set up.
#define NI(c) J(void, c, native_1init)(JNIEnv*, jclass) {}
NI(HciSdk) NI(FR) NI(FA) NI(TR) NI(asr_FreetalkShortAudio) NI(asr_FreetalkStream) NI(asr_WakeupSession)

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
#define WF(c, T, k) J(void, c, waitForClosed__)(JNIEnv* e, jobject o) { if (auto s = get<T>(e, o)) waitFor(e, k, s->state, s->cbs, 0); } \
	J(void, c, waitForClosed__Lcom_velvalia_sdk_IVoidCB_2)(JNIEnv* e, jobject o, jobject cb) { if (auto s = get<T>(e, o)) waitFor(e, k, s->state, s->cbs, cb); }
WF(HciSdk, Sdk, s.get())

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
struct Src : Obj { mutex m; vector<char> d; bool end = false; };
J(jint, audio_HciAudioSource, read)(JNIEnv* e, jobject o, jobject b) {
	auto s = get<Src>(e, o); if (!s || !b) return -1;
	vector<char> v; {
		lock_guard l(s->m); v.assign(s->d.begin(), s->d.begin() + min<size_t>(s->d.size(), call(e, b, "remaining", "()I")));
		s->d.erase(s->d.begin(), s->d.begin() + v.size()); if (v.empty()) return s->end ? -1 : 0;
	}
	jbyteArray a = e->NewByteArray(v.size()); e->SetByteArrayRegion(a, 0, v.size(), (jbyte*)v.data());
	obj(e, b, "put", "([B)Ljava/nio/ByteBuffer;", a); return v.size();
}

// Decoding with pocketsphinx.
static bool ends(const string& n, const string& x) { return n.size() >= x.size() && !n.compare(n.size() - x.size(), x.size(), x); }
// Speed, volume and pitch (autocorrelation peak of 40 ms frames). Gender: MALE below 165 Hz. Emotion: loud
// (avgVol >= 5%) and high (>= 165 Hz) ANGRY, loud HAPPY, high DISGUSTED, else SAD.
static json analyse(const json& sa, const vector<short>& a, int words, int st, int et) {
	double sq = 0, pk = 0; vector<double> f0;
	for (short x : a) sq += x * x, pk = max(pk, fabs(x));
	bool pitch = sa.value("checkGender", false) || sa.value("checkEmotion", false);
	for (size_t i = 0; pitch && i + 640 <= a.size(); i += 320) {
		vector<double> r(321);
		for (int l = 0; l <= 320; l++) for (int j = 0; j + l < 640; j++) r[l] += a[i + j] * a[i + j + l];
		double m = *max_element(r.begin() + 40, r.end());
		if (r[0] >= 640.0 * 300 * 300 && m >= 0.4 * r[0]) f0.push_back(16000.0 / (find_if(r.begin() + 40, r.end(), [&](double x) { return x >= 0.9 * m; }) - r.begin()));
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
// Sessions.
struct Sess : Obj, enable_shared_from_this<Sess> {
	shared_ptr<Sdk> sdk; string kind, model, grammar, prop = "en-us", dir; bool cloud = false;
	atomic<int> state{IDLE}, gen{0}; atomic<bool> cancel{false}; vector<jobject> cbs;
	ps_decoder_t* ps = 0; bool utt = false; json c; jobject self = 0, h = 0, src = 0;
	bool autoStop = false, speech, heard, done; long pos, seg, ustart; int sil, mode = 0;
	vector<short> pre, au; vector<char> buf, pend; string last;
	vector<string> words; vector<short> ring; long ringAt; bool resumable; shared_ptr<Src> copy;
	~Sess() { if (ps) ps_free(ps); lock_guard l(sdk->m); sdk->sess.erase(this); }
	string sig() { return "(L" A + kind + ";"; }
	string codeSig() { return sig() + (kind[0] == 'W' ? "II)V" : "I)V"); } // of onEnd, onError
	long ms(long p) { return p / 16 + c.value("startOffset", 0); }
	void endps() { if (utt) ps_end_utt(ps); utt = false; }
	void startps() { endps(); ps_start_utt(ps); utt = true; ustart = pos; }
	void later(function<void(JNIEnv*)> f) { sdk->post([s = shared_from_this(), g = gen.load(), f](JNIEnv* e) { if (s->gen == g && s->h) f(e); }); }
	void endCopy() { if (copy) { lock_guard l(copy->m); copy->end = true; } copy.reset(); }
	string folder() {
		if (!cloud) return model;
		string u = sdk->cfg.value("capUrl", "/usr/share/pocketsphinx/model");
		if (!u.rfind("file:", 0)) u = u.substr(u.rfind("file://", 0) ? 5 : 7);
		return u + "/" + prop;
	}
	void release(JNIEnv* e) {
		endps(); endCopy();
		for (jobject* r : {&h, &self, &src}) { if (*r) e->DeleteGlobalRef(*r); *r = 0; }
		lock_guard l(sdk->m); if (state < CLOSING) state = IDLE;
	}
	// Hands a started session's end to its handler and makes it idle again.
	void finish(JNIEnv* e, int why) {
		if (!h) return;
		jobject hl = e->NewLocalRef(h), me = e->NewLocalRef(self); release(e);
		call(e, hl, "onEnd", codeSig(), me, why, mode);
	}
	void fail(JNIEnv* e, int code) {
		call(e, h, "onError", codeSig(), self, code, mode); finish(e, ABNORMAL);
	}
	int load(JNIEnv* e, const json& c, bool kws) {
		if (c.value("audioFormat", "pcm_s16le_16k") != "pcm_s16le_16k") return 4;
		if (c.value("slice", 3200) <= 0) return 1;
		if (cloud) prop = c.value("property", "en-us");
		string d = folder(), hmm, lm, dict; error_code ec;
		if (ps && dir != d) { ps_free(ps); ps = 0; utt = false; }
		if (!ps) { // the folder is only read when its decoder is not loaded yet
			for (auto& f : filesystem::directory_iterator(d, ec)) {
				string p = f.path(), n = f.path().filename();
				if (f.is_directory()) hmm = p;
				else if (ends(n, ".lm.bin") && n.find("phone") == string::npos) lm = p;
				else if (ends(n, ".dict")) dict = p;
			}
			cmd_ln_t* a = hmm.empty() || lm.empty() || dict.empty() ? 0 :
				cmd_ln_init(0, ps_args(), TRUE, "-hmm", hmm.c_str(), "-lm", lm.c_str(), "-dict", dict.c_str(), "-logfn", "/dev/null", NULL);
			ps = a ? ps_init(a) : 0; dir = d; cmd_ln_free_r(a);
		}
		if (!ps) { logf(e, sdk.get(), 1, kind, "model not found or not loadable: " + d); return 3; }
		endps();
		if (kws) {
			words.clear(); string l, f = filesystem::temp_directory_path() / ("hci-kws-" + to_string((long)this));
			for (istringstream in(grammar); getline(in, l);) if (!l.empty()) words.push_back(l);
			{ ofstream(f) << grammar << "\n"; }
			int r = words.empty() || ps_set_kws(ps, "kws", f.c_str()) ? 1 : ps_set_search(ps, "kws");
			remove(f.c_str()); return r ? 1 : 0;
		}
		if (grammar.empty()) return ps_set_search(ps, "_default") ? 3 : 0;
		return ps_set_jsgf_string(ps, "jsgf", grammar.c_str()) || ps_set_search(ps, "jsgf") ? 1 : 0;
	}
	// The result of the utterance just ended: t0 is the ms of its first frame, st and et its bounds.
	json result(const json& c, long t0, long st, long et, const vector<short>& au) {
		int32 best, sc, x; const char* hy = ps_get_hyp(ps, &best); logmath_t* lm = ps_get_logmath(ps);
		json tr = {{"text", hy ? hy : ""}, {"confidence", logmath_exp(lm, ps_get_prob(ps))}}, ws = json::array(), alts = json::array();
		bool pin = c.value("outputPinyin", false); string py;
		for (ps_seg_t* g = ps_seg_iter(ps); g; g = ps_seg_next(g)) {
			string w = ps_seg_word(g); int sf, ef;
			if (w[0] == '<' || w[0] == '[') continue;
			ps_seg_frames(g, &sf, &ef);
			json wi = {{"word", w.substr(0, w.find('('))}, {"startTime", t0 + sf * 10}, {"endTime", t0 + ef * 10 + 10}, {"type", 1},
				{"confidence", logmath_exp(lm, ps_seg_prob(g, &x, &x, &x))}};
			if (char* p = pin ? ps_lookup_word(ps, w.c_str()) : 0) { wi["pinyin"] = p; py += (py.empty() ? "" : " ") + string(p); free(p); }
			if (c.value("wordType", 1)) ws.push_back(wi);
		}
		tr["words"] = ws; if (pin) tr["pinyin"] = py;
		set<string> seen{tr["text"]}; int n = 0;
		ps_nbest_t* nb = c.value("nBest", 0) > 0 ? ps_nbest(ps) : 0;
		for (; nb && n++ < 300 && (int)alts.size() < c.value("nBest", 0); nb = ps_nbest_next(nb))
			if (const char* a = ps_nbest_hyp(nb, &sc); a && *a && seen.insert(a).second) alts.push_back({{"text", a}, {"confidence", min(1.0, logmath_exp(lm, sc - best))}});
		if (nb) ps_nbest_free(nb);
		json r = {{"startTime", st}, {"endTime", et}, {"isFinal", true}, {"textResult", tr}, {"alternatives", alts}};
		json sa = c.value("sa", json::object()); json an = analyse(sa, au, ws.size(), st, et);
		if (!an.empty()) r["analysis"] = an;
		return r;
	}
	jobjectArray warns(JNIEnv* e, const json& c, bool stream) {
		string ok = " audioFormat mode sa wordType outputPinyin nBest ", st = "interimResults vadHead vadTail vadEnd vadThreshold vadMaxSegment startOffset slice ";
		vector<string> w;
		for (auto& [k, v] : c.items()) if (ok.find(" " + k + " ") == string::npos && !(stream && st.find(k + " ") != string::npos) && !(cloud && k == "property")) w.push_back(k);
		jclass W = cls(e, A "Warning"); jobjectArray r = e->NewObjectArray(w.size(), W, 0);
		for (size_t i = 0; i < w.size(); i++)
			e->SetObjectArrayElement(r, i, e->NewObject(W, e->GetMethodID(W, "<init>", "(ILjava/lang/String;)V"), 1, jstr(e, w[i] + " is set but not honoured by the stand-in")));
		return r;
	}
	// Reads a slice of the source: its count, or -2 once a failure has been handed on.
	int readSrc(JNIEnv* e, int sl) {
		buf.resize(sl);
		jint n = call(e, src, "read", "(Ljava/nio/ByteBuffer;)I", e->NewDirectByteBuffer(buf.data(), sl));
		if (n >= -1 && n <= sl) return n;
		fail(e, 5); return -2;
	}
	// Streaming: a voice detector on 10 ms frames feeds utterances to the decoder.
	void ev(JNIEnv* e, int t, long p) {
		call(e, h, "onEvent", sig() + "L" A "FreetalkEvent;)V", self, sub(e, A "FreetalkEvent", {{"type", t}, {"timestamp", ms(p)}}));
	}
	void res(JNIEnv* e, const json& r) {
		call(e, h, "onResult", sig() + "L" A "FreetalkResult;)V", self, sub(e, A "FreetalkResult", r));
	}
	// Sends the event that ends the utterance, then its final result.
	void endUtt(JNIEnv* e, int t) {
		ev(e, t, pos); endps(); speech = false;
		json r = result(c, ms(ustart), ms(seg), ms(pos), au);
		if (r["textResult"]["text"] == "") ev(e, NOISE, pos);
		else res(e, r);
		pre.clear(); au.clear(); last.clear();
		if (c.value("mode", 0) == 1) { done = true; if (autoStop) finish(e, NORMAL); }
	}
	void frame(JNIEnv* e, short* f) {
		double q = 0;
		for (int i = 0; i < 160; i++) q += f[i] * f[i];
		bool v = sqrt(q / 160) >= c.value("vadThreshold", 300);
		sil = v ? 0 : sil + 10;
		if (!speech && v) {
			speech = heard = true; seg = pos; ev(e, VOICE_START, pos);
			startps(); ustart -= pre.size(); au = pre; ps_process_raw(ps, pre.data(), pre.size(), FALSE, FALSE);
		}
		if (speech) ps_process_raw(ps, f, 160, FALSE, FALSE);
		auto& b = speech ? au : pre; b.insert(b.end(), f, f + 160);
		if (pre.size() > 4800) pre.erase(pre.begin(), pre.begin() + 160);
		pos += 160;
		if (speech && sil >= c.value("vadTail", 500)) endUtt(e, VOICE_END);
		else if (speech && (pos - seg) / 16 >= c.value("vadMaxSegment", 60000)) endUtt(e, EXCEEDED_AUDIO);
		else if (!heard && pos / 160 == c.value("vadHead", 10000) / 10) ev(e, EXCEEDED_SILENCE, pos);
		else if (heard && !speech && sil / 10 == c.value("vadEnd", 2000) / 10) ev(e, EXCEEDED_END_SILENCE, pos);
	}
	void step(JNIEnv* e, int g) {
		if (gen != g || state != RUNNING || !h) return;
		int n = readSrc(e, c.value("slice", 3200)); if (n < -1) return;
		if (n < 0) {
			if (speech) endUtt(e, VOICE_END);
			done = true; if (autoStop) finish(e, NORMAL);
			return;
		}
		pend.insert(pend.end(), buf.begin(), buf.begin() + n);
		size_t i = 0;
		for (; i + 320 <= pend.size() && h && !done; i += 320) frame(e, (short*)&pend[i]);
		pend.erase(pend.begin(), pend.begin() + i);
		int32 sc; const char* hy = speech && c.value("interimResults", false) ? ps_get_hyp(ps, &sc) : 0;
		if (hy && *hy && last != hy) {
			last = hy;
			json r = {{"startTime", ms(seg)}, {"endTime", ms(pos)}, {"isFinal", false}, {"textResult", {{"text", hy}, {"words", json::array()}}}};
			res(e, r);
		}
		if (!done) sdk->post([s = shared_from_this(), g](JNIEnv* e) { s->step(e, g); }, n ? 0 : 10);
	}
	// One-shot recognition of a buffer.
	int recog(JNIEnv* e, const json& c, jobject b, json& r) {
		vector<short> a;
		if (b) {
			jobject d = obj(e, b, "duplicate", "()Ljava/nio/ByteBuffer;"); jint n = call(e, d, "remaining", "()I") / 2;
			jbyteArray x = e->NewByteArray(n * 2); obj(e, d, "get", "([B)Ljava/nio/ByteBuffer;", x);
			a.resize(n); e->GetByteArrayRegion(x, 0, n * 2, (jbyte*)a.data());
		}
		int k = a.empty() ? 1 : load(e, c, false); if (k) return k;
		startps();
		for (size_t i = 0; i < a.size() && !cancel; i += 1600) ps_process_raw(ps, &a[i], min<size_t>(1600, a.size() - i), FALSE, FALSE);
		endps();
		if (cancel) return 6;
		r = result(c, 0, 0, a.size() / 16, a); return 0;
	}
	// Wake-up: keyword spotting, with the last bufferTime ms of audio kept for the copies.
	void out(JNIEnv* e, const short* a, size_t n) {
		if (copy) { lock_guard l(copy->m); copy->d.insert(copy->d.end(), (char*)a, (char*)(a + n)); return; }
		jbyteArray x = e->NewByteArray(n * 2); e->SetByteArrayRegion(x, 0, n * 2, (jbyte*)a);
		jclass k = e->FindClass("java/nio/ByteBuffer");
		call(e, h, "onRawAudio", sig() + "Ljava/nio/ByteBuffer;I)V", self, e->CallStaticObjectMethod(k, e->GetStaticMethodID(k, "wrap", "([B)Ljava/nio/ByteBuffer;"), x), mode);
	}
	void wake(JNIEnv* e, int i, long st, long et) {
		jclass k = cls(e, A "WakeupResult"); endCopy();
		int a = call(e, h, "onWakeup", sig() + "L" A "WakeupResult;I)I", self, e->NewObject(k, e->GetMethodID(k, "<init>", "(III)V"), i, st, et), mode);
		if (!h) return;
		if (a < COPY_WITH || a > RAW_WITHOUT) { if (!resumable) return finish(e, NORMAL); mode = a == SUSPEND ? SUSPEND : RESUME; return; }
		mode = a; long from = clamp<long>((a % 2 ? et : st) * 16 - ringAt, 0, ring.size());
		if (a <= COPY_WITHOUT) copy = make_shared<Src>();
		out(e, ring.data() + from, ring.size() - from);
		if (copy) call(e, h, "onAudioSource", sig() + "L" P "audio/IAudioSource;I)V", self, make(e, P "audio/HciAudioSource", copy), a);
	}
	void wstep(JNIEnv* e, int g) {
		if (gen != g || state != RUNNING || !h) return;
		int n = readSrc(e, c.value("slice", 3200)); if (n < -1) return;
		if (n < 0) return finish(e, NORMAL);
		pend.insert(pend.end(), buf.begin(), buf.begin() + n);
		short* a = (short*)pend.data(); size_t ns = pend.size() / 2, keep = c.value("bufferTime", 3000) * 16L;
		ring.insert(ring.end(), a, a + ns); pos += ns;
		if (ring.size() > keep) { ringAt += ring.size() - keep; ring.erase(ring.begin(), ring.end() - keep); }
		if (mode >= COPY_WITH) out(e, a, ns);
		int32 sc; const char* hy = 0;
		if (mode == RESUME) { ps_process_raw(ps, a, ns, FALSE, FALSE); hy = ps_get_hyp(ps, &sc); }
		if (hy && *hy) {
			string w = hy; int sf = 0, ef = 0; long t0 = ustart / 16;
			for (ps_seg_t* q = ps_seg_iter(ps); q; q = ps_seg_next(q)) ps_seg_frames(q, &sf, &ef);
			startps();
			for (int i = 0; i < (int)words.size(); i++) if (ends(w, words[i])) { wake(e, i, t0 + sf * 10, t0 + ef * 10 + 10); break; }
		}
		pend.erase(pend.begin(), pend.begin() + ns * 2);
		sdk->post([s = shared_from_this(), g](JNIEnv* e) { s->wstep(e, g); }, n ? 0 : 10);
	}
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
J(jint, HciSession, state)(JNIEnv* e, jobject o) { auto s = get<Sess>(e, o); return s ? s->state.load() : 0; }
J(jobject, HciSession, capInfo)(JNIEnv* e, jobject o) {
	auto s = get<Sess>(e, o); return s ? make(e, P "HciCapInfo", make_shared<Js>(json{{"kind", s->kind}, {"cloud", s->cloud}, {"model", s->folder()}})) : nullptr;
}
static void closeSess(shared_ptr<Sess> s) {
	{ lock_guard l(s->sdk->m); if (s->state >= CLOSING) return; s->cancel = s->state == RUNNING; s->state = CLOSING; }
	s->sdk->post([s](JNIEnv* e) {
		s->finish(e, CANCEL);
		{ lock_guard l(s->sdk->m); s->state = CLOSED; s->sdk->sess.erase(s.get()); s->sdk->cv.notify_all(); }
		runCbs(e, s->sdk.get(), s->cbs);
	});
}
J(void, HciSession, close)(JNIEnv* e, jobject o) { if (auto s = get<Sess>(e, o)) closeSess(s); }
WF(HciSession, Sess, s->sdk.get())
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

// Marks a session busy with a start or a recognize; false when it is not idle or the SDK not running.
static bool enter(JNIEnv* e, shared_ptr<Sess> s, jobject o, jobject h, jobject src) {
	lock_guard l(s->sdk->m); if (s->state != IDLE || s->sdk->state != RUNNING) return false;
	s->state = RUNNING; s->gen++; s->cancel = s->speech = s->heard = s->done = false;
	s->mode = s->pos = s->sil = s->ringAt = 0; s->pre.clear(); s->pend.clear(); s->ring.clear(); s->last.clear();
	if (h) s->self = e->NewGlobalRef(o), s->h = e->NewGlobalRef(h), s->src = src ? e->NewGlobalRef(src) : 0;
	return true;
}

J(void, asr_FreetalkStream, start)(JNIEnv* e, jobject o, jobject cfg, jobject src, jobject h, jboolean autoStop) {
	auto s = get<Sess>(e, o); if (!s || !h) return;
	json c = take(e, cfg); int k = enter(e, s, o, h, src) ? (cfg && src ? 0 : 1) : 2;
	jobject hh = e->NewGlobalRef(h), so = e->NewGlobalRef(o);
	s->sdk->post([=](JNIEnv* e) {
		int r = k ? k : s->load(e, c, false);
		call(e, hh, "onStart", s->sig() + "I[L" A "Warning;)V", so, r, s->warns(e, c, true));
		e->DeleteGlobalRef(hh); e->DeleteGlobalRef(so);
		if (r) { if (k != 2) s->release(e); return; }
		s->c = c; s->autoStop = autoStop; s->step(e, s->gen);
	});
}
static void stopSess(JNIEnv* e, jobject o, bool f) {
	auto s = get<Sess>(e, o); if (!s) return;
	{ lock_guard l(s->sdk->m); if (s->state != RUNNING) return; if (!f) s->state = STOPPING; }
	s->later([s, f](JNIEnv* e) {
		if (!f && s->speech) s->endUtt(e, VOICE_END);
		s->finish(e, f ? CANCEL : NORMAL);
	});
}
J(void, asr_FreetalkStream, stop)(JNIEnv* e, jobject o, jboolean f) { stopSess(e, o, f); }

J(void, asr_FreetalkShortAudio, recognize__Lcom_velvalia_sdk_asr_ShortAudioConfig_2Ljava_nio_ByteBuffer_2Lcom_velvalia_sdk_asr_IShortAudioCB_2)(
	JNIEnv* e, jobject o, jobject cfg, jobject b, jobject cb) {
	auto s = get<Sess>(e, o); if (!s || !cb) return;
	json c = take(e, cfg); int k = enter(e, s, o, 0, 0) ? (cfg ? 0 : 1) : 2;
	jobject cc = e->NewGlobalRef(cb), so = e->NewGlobalRef(o), bb = b ? e->NewGlobalRef(b) : 0;
	s->sdk->post([=](JNIEnv* e) {
		json r; int x = k ? k : s->recog(e, c, bb, r);
		if (k != 2) s->release(e);
		call(e, cc, "run", "(L" A "FreetalkShortAudio;I[L" A "Warning;L" A "FreetalkResult;)V", so, x, s->warns(e, c, false),
			x ? nullptr : sub(e, A "FreetalkResult", r));
		for (jobject g : {cc, so, bb}) if (g) e->DeleteGlobalRef(g);
	});
}
J(jobject, asr_FreetalkShortAudio, recognize__Lcom_velvalia_sdk_asr_ShortAudioConfig_2Ljava_nio_ByteBuffer_2)(JNIEnv* e, jobject o, jobject cfg, jobject b) {
	auto s = get<Sess>(e, o); if (!s) return nullptr;
	json c = take(e, cfg), r = json::object(); int k = 2;
	if (enter(e, s, o, 0, 0)) { k = cfg ? s->recog(e, c, b, r) : 1; s->release(e); }
	jclass K = cls(e, A "FreetalkSyncResult");
	jobject x = e->NewObject(K, e->GetMethodID(K, "<init>", "(I[L" A "Warning;)V"), k, s->warns(e, c, false));
	put(e, x, make_shared<Js>(r)); return x;
}
J(void, asr_FreetalkShortAudio, cancel)(JNIEnv* e, jobject o) { if (auto s = get<Sess>(e, o)) s->cancel = s->state == RUNNING; }

J(void, asr_WakeupSession, start)(JNIEnv* e, jobject o, jobject cfg, jobject src, jobject h, jboolean res) {
	auto s = get<Sess>(e, o); if (!s || !h) return;
	json c = take(e, cfg);
	if (!enter(e, s, o, h, src)) return logf(e, s->sdk.get(), 1, s->kind, "start refused: busy or SDK not running");
	s->resumable = res;
	s->sdk->post([s, c, k = cfg && src ? 0 : 1](JNIEnv* e) {
		int r = k ? k : s->load(e, c, true);
		if (r) return s->fail(e, r);
		s->c = c; call(e, s->h, "onStart", s->sig() + "I)V", s->self, RESUME);
		s->startps(); s->wstep(e, s->gen);
	});
}
J(void, asr_WakeupSession, stop)(JNIEnv* e, jobject o, jboolean f) { stopSess(e, o, f); }
J(void, asr_WakeupSession, resume)(JNIEnv* e, jobject o) {
	auto s = get<Sess>(e, o); if (!s) return;
	s->later([s](JNIEnv* e) {
		if (s->mode == RESUME) return;
		s->endCopy(); if (!s->resumable) return s->finish(e, NORMAL);
		s->mode = RESUME; s->startps(); call(e, s->h, "onResume", s->sig() + "I)V", s->self, RESUME);
	});
}
J(void, asr_WakeupSession, manualWakeup)(JNIEnv* e, jobject o, jint i) {
	auto s = get<Sess>(e, o); if (!s) return;
	s->later([s, i](JNIEnv* e) {
		if (i < 0 || i >= (int)s->words.size()) call(e, s->h, "onError", s->codeSig(), s->self, 1, s->mode);
		else s->wake(e, i, s->pos / 16, s->pos / 16);
	});
}
