var jjst = context.jjst = {
	classes: {},
	inits: [],
	c: function(n) { return jjst.classes[n]; },
	d: function(n, s, st, pr) {
		var C = function() {}, P = function() {}, t = {}, k, i;
		if (s.length) P.prototype = jjst.c(s[0]).prototype;
		C.prototype = new P();
		for (i = 0; i < s.length; i++) for (k in jjst.c(s[i]).prototype.$t) t[k] = 1;
		t[n] = 1;
		pr.$t = t;
		for (k in st) C[k] = st[k];
		for (k in pr) C.prototype[k] = pr[k];
		C.$n = n;
		jjst.classes[n] = C;
		if (st['<clinit>()V']) jjst.inits.push(C);
	},
	r: function() { while (jjst.inits.length) jjst.inits.shift()['<clinit>()V'](); },
	expose: function(n, name) {
		var C = jjst.c(n), o = global[name] = {}, k;
		for (k in C) if (k.indexOf('(') > 0) o[k.substring(0, k.indexOf('('))] = C[k];
	},
	a: function(n, v) {
		for (var r = [], i = 0; i < n; i++) r[i] = v;
		return r;
	},
	i: function(o, C) { return o != null && (o instanceof C || !!(o.$t && o.$t[C.$n])); },
	m: function(a, b) { return (a * (b >>> 16) << 16) + a * (b & 65535) | 0; },
	t: function(a) { return a < 0 ? Math.ceil(a) : Math.floor(a); },
	L: function(a, b, o) {
		var h = 4294967296, x = a >>> 0, y = b >>> 0;
		function f(a, b) { return o ? o > 1 ? a ^ b : a | b : a & b; }
		return f((a - x) / h, (b - y) / h) * h + (f(x, y) >>> 0);
	}
};
