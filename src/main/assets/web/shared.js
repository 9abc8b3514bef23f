// Small DOM helpers.
const $ = id => document.getElementById(id);
const text = (id, value) => { $(id).textContent = value; };
const showError = error => text('error', error ? error.message || String(error) : '');
