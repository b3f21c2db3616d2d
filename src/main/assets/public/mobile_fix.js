// Quita el <style id="rz-prehide"> que esconde /login al arrancar, una vez cargada la pagina.
(function () {
  function mostrar() {
    var s = document.getElementById('rz-prehide');
    if (s) s.parentNode.removeChild(s);
  }
  if (document.readyState === 'complete') mostrar();
  else window.addEventListener('load', mostrar);
})();
