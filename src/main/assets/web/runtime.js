// Waits for the bridge that the app injects (window.pywebview, then pywebviewready) and wraps its calls.
const bridge = new Promise(ready => window.pywebview ? ready(window.pywebview.api) : addEventListener('pywebviewready', () => ready(window.pywebview.api), {once: true}));
// Calls a native method; a rejected call shows its message and answers undefined.
const act = (method, ...args) => bridge.then(api => api[method](...args)).catch(showError);
